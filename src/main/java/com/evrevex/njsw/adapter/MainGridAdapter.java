/*
 * Draws the four bottom tabs of a grid. The tab at mCurrentPosition gets its pressed icon and
 * orange text; every other tab gets its normal icon and gray text.
 */
package com.evrevex.njsw.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevex.njsw.R;

/**
 *
 *  HomeActivity  中最底部一行四个tab
 */

public class MainGridAdapter extends BaseAdapter {
    Context context;
    String[] tabs;
    /**
     * Indexed by tab position in the same order as tabs. Both icon arrays and tabs hold four
     * entries, so getCount matches their length.
     */
    int[]imagePressed={R.drawable.book_presses,R.drawable.news_presses,R.drawable.apply_pressed,R.drawable.mine_presses};
    int[]imageNormal={R.drawable.book_normal,R.drawable.news_normal,R.drawable.apply_normal,R.drawable.mine_normal};
    /**
     * Defaults to 0, so the first tab starts highlighted.
     */
    int mCurrentPosition;
    /**
     * Only stores the position. The caller must call notifyDataSetChanged for the grid to redraw
     * the highlight.
     */
    public void setCurrentPosition(int currentPosition) {
        mCurrentPosition = currentPosition;
    }

    public MainGridAdapter(Context context) {

        this.context=context;
        Resources res = context.getResources();
        tabs = new String[]{res.getString(R.string.main_tab_item1), res.getString(R.string.main_tab_item2),
                res.getString(R.string.main_tab_item3), res.getString(R.string.main_tab_item4)};
    }

    @Override
    public int getCount() {
        return tabs.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Icon and text color are set on every call, so a recycled view shows no earlier
        // highlight.
        convertView = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_home_griditem, parent, false);
        ImageView iView = (ImageView) convertView.findViewById(R.id.griditem_image);
        TextView tView = (TextView) convertView.findViewById(R.id.griditem_name);

        if (mCurrentPosition == position) {
            iView.setBackgroundResource(imagePressed[position]);
            tView.setTextColor(context.getResources().getColor(R.color.orange));
        } else {
            iView.setBackgroundResource(imageNormal[position]);
            tView.setTextColor(context.getResources().getColor(R.color.gray));
        }
        tView.setText(tabs[position]);

        return convertView;
    }
}
