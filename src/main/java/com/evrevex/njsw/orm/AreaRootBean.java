/*
 * Wraps the region list that Gson reads from the data member; data is null when that member is
 * absent.
 */
package com.evrevex.njsw.orm;

import java.util.ArrayList;

/**
 * ag/getagriculturallist 的应答（Gson）：data 为全部地区
 */
public class AreaRootBean {
    private ArrayList<AreaBean> data;

    public ArrayList<AreaBean> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "AreaRootBean{data=" + data + "}";
    }
}
