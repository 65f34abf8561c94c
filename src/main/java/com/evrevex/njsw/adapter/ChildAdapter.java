/*
 * Pages through groups of catalog entries, giving each inner list its own ChildFragment.
 */
package com.evrevex.njsw.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evrevex.njsw.fragment.ChildFragment;
import com.evrevex.njsw.model.CatalogInfo;

import java.util.ArrayList;

public class ChildAdapter extends FragmentPagerAdapter {

    ArrayList<ArrayList<CatalogInfo>> catalogList;
    /**
     * Replaces the groups and tells the pager that the count may have changed.
     */
    public void setCatalogList(ArrayList<ArrayList<CatalogInfo>> catalogList){
        this.catalogList=catalogList;
        notifyDataSetChanged();
    }

    public ChildAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

       ChildFragment fragment= ChildFragment.newInstance(catalogList.get(position));
        return fragment;
    }

    @Override
    public int getCount() {
        // Shows zero pages until setCatalogList has supplied a list.
        return catalogList==null?0:catalogList.size();
    }
}
