/*
 * Carries one pushed message as six plain strings with getters and setters and no conversion: the
 * date, the ids and the type code all stay text.
 */
package com.evrevex.njsw.model;

/**
 * 推送历史中的一条消息；ntext 按 ntype 是网址、图书id、朗读内容或新闻id
 */
public class JpushInfo {
    private String alert;
    /**
     * create_data keeps its underscore form, so any name-based mapping must use that exact key.
     */
    private String create_data;
    private String id;
    private String next;
    /**
     * This class defines no constants for ntype, so its values are handled only as plain strings.
     */
    private String ntype;
    private String title;

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getCreate_data() {
        return create_data;
    }

    public void setCreate_data(String create_data) {
        this.create_data = create_data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public String getNtype() {
        return ntype;
    }

    public void setNtype(String ntype) {
        this.ntype = ntype;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
