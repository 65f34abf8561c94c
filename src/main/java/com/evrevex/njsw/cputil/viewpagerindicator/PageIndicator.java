/*
 * Contract for an indicator that follows a ViewPager's page changes. It can be given a starting
 * page, an extra page listener, and a data-changed notice.
 */
package com.evrevex.njsw.cputil.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener{

	// 设置 ViewPager.
	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

	void setCurrentItem(int     item);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	void notifyDataSetChanged();
}
