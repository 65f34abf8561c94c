/*
 * Holds one carousel picture as three strings, a news name, a news URL and a picture URL, with no
 * conversion or checks.
 */
package com.evrevex.njsw.model;

/**
 * 新闻页顶部轮播的一张图片
 */
public class PicInfo {
    private String newsName;
    private String newsUrl;
    /**
     * Both URLs are raw strings; nothing here checks their form.
     */
    private String picUrl;

    public String getNewsName() {
        return newsName;
    }

    public void setNewsName(String newsName) {
        this.newsName = newsName;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }
}
