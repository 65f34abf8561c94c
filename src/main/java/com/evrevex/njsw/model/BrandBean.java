/*
 * Holds the brand options that Gson reads from a JSON object whose data member lists entries of
 * id, optKey and optValue.
 */
package com.evrevex.njsw.model;

import java.util.List;

/**
 * 品牌列表（Gson 解析）
 */
public class BrandBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Entries are read by field name. Missing strings stay null, a missing id is 0, and data
     * itself is null when it is absent.
     */
    public static class DataBean {
        private int id;
        private String optKey;
        private String optValue;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getOptKey() {
            return optKey;
        }

        public void setOptKey(String optKey) {
            this.optKey = optKey;
        }

        public String getOptValue() {
            return optValue;
        }

        public void setOptValue(String optValue) {
            this.optValue = optValue;
        }
    }
}
