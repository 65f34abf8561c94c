/*
 * Builds one BookListFragment page per CatalogInfo in the given list, in list order. The catalog
 * name is both the fragment's first argument and the tab title, and the full code is passed as a
 * string.
 */
package com.evrevex.njsw.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evrevex.njsw.fragment.BookListFragment;
import com.evrevex.njsw.model.CatalogInfo;

import java.util.ArrayList;

public class TLevelAdapter extends FragmentPagerAdapter {

    private ArrayList<CatalogInfo> catalogs;

    public TLevelAdapter(FragmentManager fm, ArrayList<CatalogInfo> catalogs) {
        super(fm);
        this.catalogs = catalogs;
    }

    @Override
    public Fragment getItem(int position) {
        CatalogInfo info = catalogs.get(position);
        // Appending "" turns the full code into a String whatever its numeric type, e.g. 1203
        // becomes "1203".
        return BookListFragment.newInstance(info.getBook_catalog_name(), info.getFull_code()+"");
    }

    @Override
    public int getCount() {
        return catalogs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CatalogInfo info = catalogs.get(position);
        return info.getBook_catalog_name();
    }
}
