/*
 * Gathers shelf entries from three sources in a fixed order, drops repeats by file key, numbers
 * the entries and sends the list from a worker thread.
 */
package com.evrevex.njsw.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evrevex.njsw.activity.BookShelfActivity;
import com.evrevex.njsw.model.BookShelfEntity;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;
import com.talrivel.fbreader.library.BooksDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 本地书架的书：导入的书（数据库 downloaded_books）、下载目录里按书号保存的书（file_name 为书号，
 * 书名取自足迹）和 WiFi 传来的书（file_name 为完整路径）。在后台线程读取，
 * 结果以本地广播 BookShelfActivity.ACTION_LOAD_RESULT 送回。
 */
public class BookShelfService {

    public static void startLoadBooks(final Context context) {
        // Each call starts a new thread, so overlapping calls can send their results out of order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent(BookShelfActivity.ACTION_LOAD_RESULT);
                result.putExtra(BookShelfActivity.KEY_LOAD_RESULT, loadBooks(context));
                // The local broadcast stays inside this app; a receiver registered after it is
                // sent misses it.
                LocalBroadcastManager.getInstance(context).sendBroadcast(result);
            }
        }, "load book shelf").start();
    }

    private static ArrayList<BookShelfEntity> loadBooks(Context context) {
        // Creates the books database on first use; the reads that follow go through
        // BooksDatabase.Instance().
        if (SQLiteBooksDatabase.Instance() == null) {
            new SQLiteBooksDatabase(context, "READER");
        }
        BooksDatabase db = BooksDatabase.Instance();
        ArrayList<BookShelfEntity> books = new ArrayList<BookShelfEntity>();
        // listed holds every file key added so far, and Set.add returning false filters out
        // repeats in the later passes.
        Set<String> listed = new HashSet<String>();
        for (Map<String, String> row : db.loadDownloadedBooks()) {
            books.add(entity(row.get("file_name"), row.get("book_name"), row.get("books_id"), row.get("book_type")));
            listed.add(row.get("file_name"));
        }

        Map<String, String> names = new HashMap<String, String>();
        // If one book_id appears in several footprints, the last one read supplies the name.
        for (Map<String, String> print : db.loadFootPrints()) {
            names.put(print.get("book_id"), print.get("book_name"));
        }
        for (File f : files(Constants.BOOK_DOWNLOAD_PATH)) {
            // Example: 123.epub yields 123 and is added unless 123 was already imported; abc.epub
            // and 123.pdf fail the digit test and are skipped.
            String id = f.getName().replaceFirst("\\.epub$", "");
            if (id.matches("\\d+") && listed.add(id)) {
                // Without a footprint, the id itself serves as the title.
                books.add(entity(id, names.containsKey(id) ? names.get(id) : id, id, "epub"));
            }
        }

        for (File f : files(Constants.BOOK_WIFI_PATH)) {
            String name = f.getName();
            // Example: My Book.TXT gives the name My Book and the type txt; .hidden has dot at 0,
            // so it keeps its full name and an empty type.
            int dot = name.lastIndexOf('.');
            if (listed.add(f.getPath())) {
                books.add(entity(f.getPath(), dot > 0 ? name.substring(0, dot) : name, "",
                        dot > 0 ? name.substring(dot + 1).toLowerCase() : ""));
            }
        }
        // The sort order is the position as a string, so the first imported book gets 0.
        for (int i = 0; i < books.size(); i++) {
            books.get(i).setSort_order(String.valueOf(i));
        }
        return books;
    }

    private static File[] files(String dir) {
        // A missing folder gives null here, which yields an empty array; subfolders are skipped.
        File[] files = new File(dir).listFiles();
        ArrayList<File> list = new ArrayList<File>();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    list.add(f);
                }
            }
        }
        return list.toArray(new File[0]);
    }

    private static BookShelfEntity entity(String fileName, String name, String id, String type) {
        BookShelfEntity book = new BookShelfEntity();
        book.setFile_name(fileName);
        book.setBook_name(name);
        book.setBooks_id(id);
        book.setBook_type(type);
        // Every new entry starts with delete set to the string 0.
        book.setDelete("0");
        return book;
    }
}
