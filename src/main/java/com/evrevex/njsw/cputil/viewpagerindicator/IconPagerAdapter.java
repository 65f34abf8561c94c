/*
 * Supplies one icon resource id per page index, plus the page count.
 */
package com.evrevex.njsw.cputil.viewpagerindicator;

public interface IconPagerAdapter {
	
	int getIconResId(int index);
	
	int getCount();
}
