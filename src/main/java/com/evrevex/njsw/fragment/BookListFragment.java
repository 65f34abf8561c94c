/*
 * Shows a paged list of books for one catalog, fetched from the server and shown in a
 * pull-to-refresh list. The catalog name and code come in through the arguments built by
 * newInstance and are read back in onCreate. Once onCreateView has built the views, lazyLoad
 * fetches page 0 if nothing is loaded yet. loadData posts the request, and its listener toggles
 * the loading flag, shows or hides the indicator picked by loadingResource, then fills the shared
 * books list and calls updateUI. A pull-down refresh reloads page 0, while a pull-up or a footer
 * click asks for the next page.
 */
package com.evrevex.njsw.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.model.BookDetailInfo;
import com.evrevex.njsw.model.BookModel;
import com.evrevex.njsw.view.RefreshLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListFragment extends BaseFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate; both sides must use the same
     * constant.
     */
    private static final String KEY_PARENT_NAME = "KEY_PARENT_NAME";
    private static final String KEY_PARENT_CODE = "KEY_PARENT_CODE";

    /**
     * These two values are only compared against loadingResource to choose between the swipe
     * spinner and the footer progress bar.
     */
    private static final int LOADING_FROM_PULL_DOWN_REFRESH = 18;
    private static final int LOADING_FROM_PULL_UP_MORE = 19;
    /**
     * Used both as the pageSize request parameter and as the divisor for the next page index: with
     * 20 books loaded, books.size() / PAGE_SIZE is 2, and the server is asked for page 3.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Stays false until onCreateView has inflated and wired the views, so lazyLoad cannot touch
     * null widgets before then.
     */
    private boolean isPrepare;

    private RefreshLayout swipeRefreshLayout;
    private ListView list;
    private TextView tvPlaceholder;
    private TextView tvMore;
    private ProgressBar progressBar;

    private BooksAdapter adapter;

    private Activity activity;
    private Resources res;

    private String parentName;
    private String parentCode;

    private int loadingResource = LOADING_FROM_PULL_DOWN_REFRESH;
    /**
     * Set in the listener's onStart and cleared in onError or onSuccess; loadData ignores calls
     * while it is true, so only one request runs at a time.
     */
    private boolean loading;
    /**
     * Set when a page comes back shorter than PAGE_SIZE; it blocks further next-page requests
     * until onStart clears it on the next request.
     */
    private boolean noMore;

    /**
     * Shared by the loader, the adapter and the item click handler; its size also sets the next
     * page number.
     */
    private ArrayList<BookDetailInfo> books = new ArrayList<>();

    @Override
    public void lazyLoad() {
        if (isPrepare) {
            // An empty list triggers a first load; otherwise the views are simply refilled from
            // the books already held.
            if (books.size() == 0) {
                loadingResource = LOADING_FROM_PULL_DOWN_REFRESH;
                loadData(0);
            } else {
                updateUI();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        Bundle data = getArguments();

        if (null != data) {
            parentName = data.getString(KEY_PARENT_NAME);
            parentCode = data.getString(KEY_PARENT_CODE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_booklist, null);
        initUI(v);
        // Must be set before lazyLoad is called, or that call would do nothing.
        isPrepare = true;
        lazyLoad();

        return v;
    }

    private void initUI(View v) {
        activity = getActivity();
        tvPlaceholder = (TextView) v.findViewById(R.id.fragment_booklist_tv_placeholder);
        swipeRefreshLayout = (RefreshLayout) v.findViewById(R.id.fragment_booklist_srl_refresh);

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a running request just stops the spinner, since loadData would
                // ignore the call anyway.
                if (loading) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    loadingResource = LOADING_FROM_PULL_DOWN_REFRESH;
                    loadData(0);
                }
            }
        });

        list = (ListView) v.findViewById(R.id.fragment_booklist_lv_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The footer view sits at position books.size(), so this check keeps a tap on it
                // from indexing past the end of the list.
                if (position < books.size()) {
                    BookDetailInfo detail = books.get(position);
                    BookModel model = new BookModel();
                    model.bookClicked(activity, detail);
                }
            }
        });

        View footView = LayoutInflater.from(activity).inflate(R.layout.fragment_booklist_footer, null);
        tvMore = (TextView) footView.findViewById(R.id.fragment_booklist_footer_tv_more);
        tvMore.setVisibility(View.GONE);
        progressBar = (ProgressBar) footView.findViewById(R.id.fragment_booklist_footer_progressbar);
        progressBar.setVisibility(View.GONE);
        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!noMore) {
                    // Loads the page after those already held; nothing is requested once a short
                    // page has set noMore.
                    loadData(books.size() / PAGE_SIZE);
                }
            }
        });
        list.addFooterView(footView);

        adapter = new BooksAdapter();
        list.setAdapter(adapter);
        swipeRefreshLayout.setChildView(list);

        swipeRefreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                if (!noMore) {
                    loadingResource = LOADING_FROM_PULL_UP_MORE;
                    loadData(books.size() / PAGE_SIZE);
                    tvMore.setText(res.getString(R.string.tlevel_more));
                } else {
                    // When the end has been reached, the footer shows the no-more text instead of
                    // starting a request.
                    tvMore.setText(res.getString(R.string.tlevel_no_more));
                    tvMore.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    public static BookListFragment newInstance(String parentName, String parentCode) {

        Bundle args = new Bundle();
        args.putString(KEY_PARENT_CODE, parentCode);
        args.putString(KEY_PARENT_NAME, parentName);
        BookListFragment fragment = new BookListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after every successful response and from lazyLoad; with no books it hides the list and
     * shows the placeholder instead.
     */
    private void updateUI() {
        boolean hasData = books.size() > 0;

        // Both indicators are cleared here, whichever one started the load.
        swipeRefreshLayout.setLoading(false);
        swipeRefreshLayout.setRefreshing(false);

        if (hasData) {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            tvPlaceholder.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            if (noMore) {
                tvMore.setText(res.getString(R.string.tlevel_no_more));
            } else {
                tvMore.setText(res.getString(R.string.tlevel_more));
            }
        } else {
            swipeRefreshLayout.setVisibility(View.GONE);
            tvPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The page argument is zero-based. Page 0 replaces the list and any other page appends to it.
     */
    private void loadData(final int page) {
        if (!loading) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("catalog_id", parentCode);
            // the server counts pages from 1
            data.put("page", (page + 1) + "");
            data.put("pageSize", PAGE_SIZE + "");
            CPHttp http = new CPHttp("book", "getlist", data);

            http.setListener(new CPHttpResultListener() {
                @Override
                public void onStart() {
                    loading = true;
                    // Cleared at the start of every request so that a refresh can turn next-page
                    // loading back on; onSuccess decides it again from the page length.
                    noMore = false;
                    showProgress();
                }

                @Override
                public void onError(String errMsg, String code) {
                    loading = false;
                    hideProgress();
                }

                @Override
                public void onSuccess(JSONObject json) {
                    loading = false;
                    hideProgress();

                    if (!json.isNull("data")) {
                        try {
                            // Clearing happens only after a non-null data array has arrived, so a
                            // failed or empty refresh keeps the old list on screen.
                            if (0 == page) {
                                books.clear();
                            }
                            JSONArray jsonArray = json.getJSONArray("data");
                            for (int n = 0; n < jsonArray.length(); n++) {
                                JSONObject bookJson = jsonArray.getJSONObject(n);
                                BookDetailInfo book = new BookDetailInfo();

                                book.setBookName(bookJson.getString("book_name"));
                                book.setBookId(bookJson.getString("book_id"));
                                book.setAuthorName(bookJson.getString("book_author"));
                                book.setBookSummary(bookJson.getString("book_desc"));

                                books.add(book);
                            }
                            // A page of 7 items (less than 10), or an empty page, marks the end of
                            // the catalog.
                            if (jsonArray.length() < PAGE_SIZE) {
                                noMore = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Called even when data is null, so the indicators are still reset and the
                    // placeholder is shown if the list is empty.
                    updateUI();
                }
            }).doPostRequest();
        }
    }

    private void showProgress() {
        // A pull-down load shows the swipe spinner. Any other load swaps the footer's more text
        // for its progress bar.
        if (LOADING_FROM_PULL_DOWN_REFRESH == loadingResource) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            tvMore.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors showProgress and must see the same loadingResource value, or the wrong indicator is
     * left showing.
     */
    public void hideProgress() {
        if (LOADING_FROM_PULL_DOWN_REFRESH == loadingResource) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            tvMore.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Reads the fragment's books list directly; getItem and getItemId return fixed values, and the
     * click handler takes items from books itself.
     */
    private class BooksAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            BookViewHolder holder;
            // A new row is inflated and its child views looked up once; recycled rows get that
            // lookup back from the view tag.
            if (contentView == null) {
                contentView = LayoutInflater.from(activity).inflate(R.layout
                        .fragment_booklist_item, parent, false);
                holder = new BookViewHolder();
                holder.cover = (ImageView) contentView.findViewById(R.id
                        .fragment_booklist_item_iv_cover);
                holder.author = (TextView) contentView.findViewById(R.id
                        .fragment_booklist_item_tv_author);
                holder.summary = (TextView) contentView.findViewById(R.id
                        .fragment_booklist_item_tv_summary);
                holder.title = (TextView) contentView.findViewById(R.id
                        .fragment_booklist_item_tv_title);
                contentView.setTag(holder);
            } else {
                holder = (BookViewHolder) contentView.getTag();
            }

            BookDetailInfo book = books.get(position);
            holder.summary.setText(book.getBookSummary());
            holder.author.setText(book.getAuthorName());
            holder.title.setText(book.getBookName());
            // Picasso loads the cover asynchronously into the holder's image view, showing the
            // default book drawable until the image arrives.
            Picasso.with(activity)
                    .load(book.getCoverUrl())
                    .placeholder(R.drawable.defaultbook)
                    .into(holder.cover);
            return contentView;
        }
    }

    /**
     * Caches the four child views of a row so that getView does not call findViewById each time a
     * row is reused.
     */
    class BookViewHolder {
        ImageView cover;
        TextView title;
        TextView author;
        TextView summary;
    }
}
