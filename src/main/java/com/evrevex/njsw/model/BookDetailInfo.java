/*
 * Serializable book record of name, id, summary and author, which BookModel places in a Bundle;
 * the two cover URLs are computed from bookId rather than stored.
 */
package com.evrevex.njsw.model;

import java.io.Serializable;

public class BookDetailInfo implements Serializable {
    private String bookName;
    private String bookId;
    private String bookSummary;
    private String authorName;

    public boolean isJpushHistory;

    /**
     * Both cover getters build a query on bookId and differ only in the size type, big here and
     * small in getImageUrl; a null bookId is inserted as the text null.
     */
    public String getCoverUrl(){
        return "http://www.readercloud.example/cover.php?book_id=" + bookId + "&type=big";
    }

    public String getImageUrl(){
        return "http://www.readercloud.example/cover.php?book_id=" + bookId + "&type=small";
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookSummary() {
        return bookSummary;
    }

    public void setBookSummary(String bookSummary) {
        this.bookSummary = bookSummary;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }
}
