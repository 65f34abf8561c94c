/*
 * Shows a list of book records loaded on a short-lived background thread, with Picasso loading
 * each cover into a RecyclerView row. The worker thread returns the raw list of string maps to
 * uiHandler, which converts it into BookDetailInfo objects and refreshes the adapter on the main
 * thread. Tapping a row passes the book to BookModel.bookClicked and sets a flag, so the list is
 * loaded again when the activity resumes.
 */
package com.evrevex.njsw.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.ui.CPRecyclerView;
import com.evrevex.njsw.model.BookDetailInfo;
import com.evrevex.njsw.model.BookModel;
import com.evrevex.njsw.model.FootPrintModel;
import com.talrivel.android.fbreader.library.SQLiteBooksDatabase;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FootPrintActivity extends BaseActivity {
    private CPRecyclerView             recyclerView;
    private BooksAdapter               booksAdapter;

    private TextView                     tvTitle;
    /**
     * Set by an item click and cleared in onResume, so returning from the opened book reloads the
     * list once. It is false during the onResume that follows onCreate, so the first load is not
     * repeated.
     */
    boolean shouldReloadBooks;

    private ArrayList<BookDetailInfo> books = new ArrayList<BookDetailInfo>();

    /**
     * Created on the main thread. It rebuilds books from msg.obj and notifies the adapter, so
     * books only changes on the UI thread, where the adapter reads it.
     */
    private Handler              uiHandler = new Handler() {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    super.handleMessage(msg);
                                                    list2BookList((List<Map<String, String>>) msg.obj);
                                                    booksAdapter.notifyDataSetChanged();
                                                }
                                            };

    private Handler mLoadHandler;

    @Override
    protected void onResume() {
        super.onResume();
        if(shouldReloadBooks) {
            shouldReloadBooks = false;
            loadData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the database singleton if nothing has yet, before loadData reads from it on the
        // worker thread.
        if(SQLiteBooksDatabase.Instance() == null){
            new SQLiteBooksDatabase(this, "READER");
        }
        setContentView(R.layout.activity_footprint);

        initUI();
        loadData();
    }

    private void initUI() {
        setTitleBarColor(findViewById(R.id.common_title_parent));
        tvTitle = (TextView) findViewById(R.id.common_title_tv_title);
        tvTitle.setText(res.getString(R.string.title_footprint));

        ViewStub viewStub = (ViewStub) findViewById(R.id.common_title_view_stub_back);
        viewStub.inflate();
        ImageView back = (ImageView) findViewById(R.id.common_title_iv_back);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = (CPRecyclerView) findViewById(R.id.activity_footprint_list);
        booksAdapter = new BooksAdapter();
        recyclerView.setAdapter(booksAdapter);
        recyclerView.setOnItemClickListener(new CPRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                BookDetailInfo book = books.get(position);
                BookModel bookModel = new BookModel();
                bookModel.bookClicked(FootPrintActivity.this, book);
                shouldReloadBooks = true;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(FootPrintActivity.this));
    }


    /**
     * Each call starts a new HandlerThread that quits itself after its single task, so repeated
     * reloads do not leave threads running.
     */
    private void loadData(){
        final HandlerThread thread = new HandlerThread("load foot prints");
        thread.start();
        mLoadHandler = new Handler(thread.getLooper());
        mLoadHandler.post(new Runnable() {
            @Override
            public void run() {
                FootPrintModel fpModel = new FootPrintModel();
                List<Map<String, String>> list = fpModel.loadFootPrints();
                uiHandler.obtainMessage(0, list).sendToTarget();
                thread.quit();
            }
        });
    }

    /**
     * Clears first so a reload replaces the rows instead of appending to them. A key missing from
     * a map leaves the matching field null, because Map.get returns null.
     */
    private void list2BookList(List<Map<String, String>> list) {
        books.clear();
        for(Map<String, String> map : list) {
            BookDetailInfo info = new BookDetailInfo();
            info.setAuthorName(map.get("book_author"));
            info.setBookId(map.get("book_id"));
            info.setBookName(map.get("book_name"));
            info.setBookSummary(map.get("book_desc"));
            books.add(info);
        }
    }

    private class BooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(FootPrintActivity.this)
                    .inflate(R.layout.item_tlevel, parent, false);
            return new BookViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if (holder instanceof BookViewHolder) {
                BookViewHolder bookHolder = (BookViewHolder) holder;
                BookDetailInfo book = books.get(position);

                bookHolder.summary.setText(book.getBookSummary());
                bookHolder.author.setText(book.getAuthorName());
                bookHolder.title.setText(book.getBookName());
                // The default book drawable shows until Picasso has the cover.
                Picasso.with(FootPrintActivity.this).load(book.getCoverUrl())
                        .placeholder(R.drawable.defaultbook)
                        .into(bookHolder.cover);
            }
        }

        @Override
        public int getItemCount() {
            return books.size();
        }

        /**
         * Holds the row's views, looked up once when the row is inflated, so binding does not
         * repeat findViewById.
         */
        class BookViewHolder extends RecyclerView.ViewHolder {
            ImageView cover;
            TextView title;
            TextView author;
            TextView summary;

            public BookViewHolder(final View view) {
                super(view);
                cover = (ImageView) view.findViewById(R.id.img_tlevel_cover);
                title = (TextView) view.findViewById(R.id.tv_tlevel_title);
                author = (TextView) view.findViewById(R.id.tv_tlevel_author);
                summary = (TextView) view.findViewById(R.id.tv_tlevel_summary);
            }
        }
    }
}
