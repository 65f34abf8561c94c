/*
 * Lazily created shared helper that gives a RecyclerView a vertical linear layout and spacing
 * between items.
 */
package com.evrevex.njsw.adapter.base;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.evrevex.njsw.app.ZLAndroidApplication;

public class XRecyclerViewHelper {

    static XRecyclerViewHelper ourInstance;

    public static XRecyclerViewHelper init() {
        if(ourInstance==null)ourInstance = new XRecyclerViewHelper();
        return ourInstance;
    }

    public void setLinearLayout(Context context, RecyclerView mRecy, int space){
        // The layout manager is built on the application context, so it does not hold a reference
        // to an activity.
        LinearLayoutManager layoutManager=new LinearLayoutManager(ZLAndroidApplication.Instance());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecy.setLayoutManager(layoutManager);
        // Each call adds another decoration, so calling this twice on one view doubles the
        // spacing.
        mRecy.addItemDecoration(new SpacesItemDecoration(space));
    }
}
