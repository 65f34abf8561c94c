/*
 * Serializable category entry holding a cover address, a numeric code and a display name.
 */
package com.evrevex.njsw.model;

import java.io.Serializable;

public class CatalogInfo implements Serializable {
    private String cover_url;
    private int full_code;
    private String book_catalog_name;

    /**
     * Returns the stored value when it contains http anywhere, otherwise prefixes the fixed host;
     * for example /img/a.png becomes the host plus /img/a.png. cover_url must be set, since
     * contains is called on it.
     */
    public String getCover_url() {
        return cover_url.contains("http") ? cover_url : "http://www.readercloud.example" + cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public int getFull_code() {
        return full_code;
    }

    public void setFull_code(int full_code) {
        this.full_code = full_code;
    }

    public String getBook_catalog_name() {
        return book_catalog_name;
    }

    public void setBook_catalog_name(String book_catalog_name) {
        this.book_catalog_name = book_catalog_name;
    }

    @Override
    public String toString() {
        return "CatalogInfo{" +
                "book_catalog_name='" + book_catalog_name + '\'' +
                ", full_code=" + full_code +
                '}';
    }
}
