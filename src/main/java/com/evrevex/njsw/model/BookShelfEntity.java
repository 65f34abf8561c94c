/*
 * Serializable shelf entry with every field held as a String, plus a way to derive where the
 * book's cover image is cached locally. toString lists all fields except local_cover_path.
 */
package com.evrevex.njsw.model;

import com.evrevex.njsw.util.Constants;
import com.talrivel.android.util.MD5;

import java.io.File;
import java.io.Serializable;

public class BookShelfEntity implements Serializable {
    private String book_name;
    private String book_type;
    private String books_id;
    private String file_name;
    private String delete;
    private String author_name;
    private String sort_order;
    private String local_cover_path;

    public String getBook_name() {
        return book_name;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public String getBook_type() {
        return book_type;
    }

    public void setBook_type(String book_type) {
        this.book_type = book_type;
    }

    public String getBooks_id() {
        return books_id;
    }

    public void setBooks_id(String books_id) {
        this.books_id = books_id;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getDelete() {
        return delete;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public void setAuthor_name(String author_name) {
        this.author_name = author_name;
    }

    public String getSort_order() {
        return sort_order;
    }

    public void setSort_order(String sort_order) {
        this.sort_order = sort_order;
    }

    /**
     * Derives the path and does not read the local_cover_path field. If file_name names an
     * existing file it is used as is; otherwise it is treated as a bare name in the download
     * directory with .epub added. The cover file is the MD5 of that path plus .png in the cover
     * directory. Example: file_name abc, not on disk, hashes BOOK_DOWNLOAD_PATH + abc.epub.
     */
    public String getLocal_cover_path() {
        //根据file_name路径判断文件是否存在
        String filepath = file_name;
        // file_name must be set, since new File rejects null.
        File f = new File(filepath);
        if (!f.exists()){
            filepath = Constants.BOOK_DOWNLOAD_PATH + file_name + ".epub";
        }

        return Constants.BOOK_COVER_PATH + MD5.md5(filepath) + ".png";
    }

    @Override
    public String toString() {
        return "BookShelfEntity{" +
                "sort_order='" + sort_order + '\'' +
                ", book_name='" + book_name + '\'' +
                ", book_type='" + book_type + '\'' +
                ", books_id='" + books_id + '\'' +
                ", file_name='" + file_name + '\'' +
                ", delete='" + delete + '\'' +
                ", author_name='" + author_name + '\'' +
                '}';
    }
}
