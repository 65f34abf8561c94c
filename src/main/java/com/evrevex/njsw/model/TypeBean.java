/*
 * Gson reads a list of option entries, each made of an optKey, an optValue and optional children
 * of the same type.
 */
package com.evrevex.njsw.model;

import java.util.List;

/**
 * 申请类型，两级：大类及其下的小类（Gson 解析）
 */
public class TypeBean {
    private List<ChildrenBean> data;

    public List<ChildrenBean> getData() {
        return data;
    }

    public void setData(List<ChildrenBean> data) {
        this.data = data;
    }

    public static class ChildrenBean {
        private String optKey;
        private String optValue;
        /**
         * Children reuse ChildrenBean, so the type allows any depth; a leaf has children null when
         * the JSON omits it, or empty for an empty array.
         */
        private List<ChildrenBean> children;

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

        public List<ChildrenBean> getChildren() {
            return children;
        }

        public void setChildren(List<ChildrenBean> children) {
            this.children = children;
        }
    }
}
