/*
 * Builds a second-level category screen from the catalog list passed in as arguments. Each catalog
 * gets a row with a title, a cover, a "more" control and a horizontal list of recommended books.
 * After onCreateView builds the rows, lazyLoad either sends one recommendation request per catalog
 * or rebinds results it already has; each response fills the matching BookSortInfo and refreshes
 * the row at the same index. The row index links catalogList, bookList, the children of llContent
 * and the view tags, so all of them must stay in the same order. Tapping "more" fetches the child
 * catalogs and opens TLevelActivity; pulling down to refresh runs the loading again.
 */
package com.evrevex.njsw.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.activity.SplashActivity;
import com.evrevex.njsw.activity.TLevelActivity;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.cputil.ui.CPRecyclerView;
import com.evrevex.njsw.cputil.ui.NoRepeatedlyClickListener;
import com.evrevex.njsw.model.BookDetailInfo;
import com.evrevex.njsw.model.BookModel;
import com.evrevex.njsw.model.BookSortInfo;
import com.evrevex.njsw.model.CatalogInfo;
import com.evrevex.njsw.util.CPDeviceUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * second level category
 */
public class ChildFragment extends BaseFragment {
	/**
	 * Root view from onCreateView; initContent looks up every widget through it.
	 */
	private View parent;
	private LayoutInflater inflater;
	private ArrayList<CatalogInfo> catalogList;
	private static final String KEY_CATALOG_LIST = "KEY_CATALOG_LIST";
	/**
	 * Tag prefixes get the row index appended, so the "more" control of the third row is tagged
	 * "TEXT_VIEW2" and its book list "RECYCLE_VIEW2".
	 */
	private static final String PREFIX_TEXTVIEW = "TEXT_VIEW";
	private static final String PREFIX_RECYCLE_VIEW = "RECYCLE_VIEW";
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout llContent;
	/**
	 * Becomes true only after the views exist, so lazyLoad does nothing until swipeRefreshLayout
	 * and llContent are set.
	 */
	private boolean isPrepare;

	/**
	 * Holds one entry per catalog, at the same index as catalogList and the rows in llContent;
	 * when it is empty, nothing has been loaded yet.
	 */
	private ArrayList<BookSortInfo> bookList = new ArrayList<BookSortInfo>();

	private NoRepeatedlyClickListener moreLinearLayoutListenr = new NoRepeatedlyClickListener() {
		@Override
		public void onViewClick(View view) {
			// Turns the tag back into a row index: "TEXT_VIEW2" becomes "2", then 2; a tag without
			// that prefix would make parseInt throw.
			int index = Integer.parseInt(view.getTag().toString().replace(PREFIX_TEXTVIEW, ""));
			loadThirdLevelCatalogs(catalogList.get(index));
		}
	};

	@Override
	public void lazyLoad() {
		if(isPrepare) {
			// An empty list triggers the network requests; otherwise the results already held are
			// rebound to the rebuilt rows.
			if(bookList.size() == 0) {
				loadData();
			} else {
				updateUI();
			}
		}
	}

	/**
	 * Each placeholder is added before its request is sent, so the index captured by the callback
	 * already points at a valid entry; the spinner stops once the requests are issued, not when
	 * the responses come back.
	 */
	private void loadData() {
		bookList.clear();
		int index = 0;
		for(CatalogInfo catalogInfo : catalogList) {
			BookSortInfo sortInfo = new BookSortInfo();
			sortInfo.setCatalog(catalogInfo);
			bookList.add(sortInfo);
			loadRecommendBooks(sortInfo, index);
			index++;
		}
		swipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * The list travels in the fragment arguments, so onCreate can read it back when the fragment
	 * is recreated.
	 */
	public static ChildFragment newInstance(ArrayList<CatalogInfo> catalogList) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY_CATALOG_LIST, catalogList);
		ChildFragment fragment = new ChildFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle != null) {
			catalogList = (ArrayList<CatalogInfo>) bundle.get(KEY_CATALOG_LIST);
		}
		// With missing arguments the list is empty rather than null, so the row-building and
		// loading loops simply run zero times.
		if(catalogList == null) {
			catalogList = new ArrayList<CatalogInfo>();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parent = inflater.inflate(R.layout.fragment_child, null);
		this.inflater = inflater;
		initUI();
		// Set after initUI and before lazyLoad; the reverse order would let lazyLoad touch views
		// that do not exist yet.
		isPrepare = true;
		lazyLoad();
		return parent;
	}

	private void initUI() {
		initContent();
	}

	private void initContent() {
		swipeRefreshLayout = (SwipeRefreshLayout) parent.findViewById(R.id.fragment_child_srl_refresh);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
				android.R.color.holo_red_light, android.R.color.holo_orange_light);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData();
			}
		});
		llContent = (LinearLayout) parent.findViewById(R.id.ll_content_fragment_child);
		initContentItems();
	}

	private void initContentItems() {
		for(int i = 0; i < catalogList.size(); i++) {
			CatalogInfo info = catalogList.get(i);
			// Rows are appended in catalog order, so child i of llContent is catalog i;
			// updateBooksItem depends on this.
			View v = inflater.inflate(R.layout.fragment_child_item, null, false);
			TextView t = (TextView) v.findViewById(R.id.tv_title_fragment_child_item);
			t.setText(info.getBook_catalog_name());
			ImageView iv = (ImageView) v.findViewById(R.id.iv_title_fragment_child_item);
			String url =info.getCover_url();
			// Picasso rejects an empty path, so a non-empty value is used instead and the
			// placeholder stays visible.
			if(url == null || url.length() == 0) {
				url = "noimage";
			}
			Picasso.with(getActivity()).load(url).placeholder(R.drawable.catalog_default).into(iv);
			// Colours cycle by row: rows 0 and 3 are red, rows 1 and 4 green, rows 2 and 5 blue.
			switch (i%3) {
				case 0:
					t.setTextColor(Color.RED);
					iv.setBackgroundColor(Color.RED);
					break;
				case 1:
					t.setTextColor(Color.GREEN);
					iv.setBackgroundColor(Color.GREEN);
					break;
				case 2:
					t.setTextColor(Color.BLUE);
					iv.setBackgroundColor(Color.BLUE);
					break;
			}
			LinearLayout llMore = (LinearLayout) v.findViewById(R.id.ll_more_fragment_child_item);
			llMore.setClickable(true);
			llMore.setTag(PREFIX_TEXTVIEW + i);
			llMore.setOnClickListener(moreLinearLayoutListenr);

			//init CPRecyclerView
			final CPRecyclerView rv = (CPRecyclerView) v.findViewById(R.id.rv_list_fragment_child_item);
			// Each row has its own adapter, which stays empty until that row's response arrives.
			rv.setAdapter(new BooksAdapter());
			LinearLayoutManager m = new LinearLayoutManager(getActivity());
			m.setOrientation(LinearLayoutManager.HORIZONTAL);
			rv.setLayoutManager(m);
			// updateBooksItem finds this list again by this tag.
			rv.setTag(PREFIX_RECYCLE_VIEW + i);
			rv.setOnItemClickListener(new CPRecyclerView.OnItemClickListener() {
				@Override
				public void onItemClick(RecyclerView.ViewHolder holder, int position) {
					// The adapter's list is read at click time, so the position refers to the data
					// most recently set.
					BooksAdapter adapter = (BooksAdapter) rv.getAdapter();
					BookDetailInfo book = adapter.getBookList().get(position);
					BookModel bookModel = new BookModel();
					bookModel.bookClicked(getActivity(), book);
				}
			});
			// Only the first row's list gets this listener: swipe refresh is turned off while it
			// scrolls and back on when it is idle, so horizontal drags there do not start a
			// refresh.
			if(i == 0) {
				rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
						super.onScrollStateChanged(recyclerView, newState);
						enableDisableSwipeRefresh( newState == RecyclerView.SCROLL_STATE_IDLE);
					}
				});
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// These margins are raw pixels, not dp.
			lp.setMargins(0, 10, 0, 10);
			llContent.addView(v, lp);
		}
	}

	//enable/disable swipe refresh
	private void enableDisableSwipeRefresh(boolean enable) {
		if(enable) {
			swipeRefreshLayout.setEnabled(true);
		} else {
			swipeRefreshLayout.setEnabled(false);
		}
	}

	private void updateUI() {
		for(int i = 0 ; i < bookList.size(); i++) {
			updateBooksItem(i);
		}
	}

	/**
	 * Finds the row by its child index, then its list by tag, then swaps in the entry's book list
	 * and redraws; itemIndex must be an existing row.
	 */
	private void updateBooksItem(int itemIndex) {
		BookSortInfo info = bookList.get(itemIndex);
		View v = llContent.getChildAt(itemIndex);
		RecyclerView rv = (RecyclerView) v.findViewWithTag(PREFIX_RECYCLE_VIEW + itemIndex);
		BooksAdapter adapter = (BooksAdapter) rv.getAdapter();
		// When updateUI runs before a response has arrived, the list passed here may be null, and
		// the adapter then reports zero items.
		adapter.setBookList(info.getDetailInfosList());
		adapter.notifyDataSetChanged();
	}

	/**
	 * load recommended books
	 * @param info
	 * @param index
	 */
	private void loadRecommendBooks(final BookSortInfo info, final int index) {
		CatalogInfo catalogInfo = info.getCatalog();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("catalog_id", "" + catalogInfo.getFull_code());
		new CPHttp("book", "getrecommendbookbycatalog", params)
				.setListener(new CPHttpResultListener() {
					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(JSONObject jsonObject) {
						// A missing or null "data" value leaves the row as it is; a missing field
						// in any book throws before setDetailInfosList, so nothing from that
						// response is applied.
						if (!jsonObject.isNull("data")) {
							try {
								ArrayList<BookDetailInfo> tmpList = new ArrayList<BookDetailInfo>();
								JSONArray jsonArray = jsonObject.getJSONArray("data");
								for (int n = 0; n < jsonArray.length(); n++) {
									JSONObject json = jsonArray.getJSONObject(n);
									BookDetailInfo bookDetailInfo = new BookDetailInfo();
									bookDetailInfo.setBookName(json.getString("book_name"));
									bookDetailInfo.setBookId(json.getString("book_id"));
									bookDetailInfo.setAuthorName(json.getString("book_author"));
									bookDetailInfo.setBookSummary(json.getString("book_desc"));
									tmpList.add(bookDetailInfo);
								}
								info.setDetailInfosList(tmpList);
								// Uses the index captured when the request was sent, not the
								// current state of the list.
								updateBooksItem(index);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					// Errors are ignored, and the row keeps whatever it showed before.
					@Override
					public void onError(String errMsg, String code) {

					}
				}).doPostRequest();
	}

	/**
	 * clicked the text to see more
	 * @param catalogInfo
	 */
	private void loadThirdLevelCatalogs(final CatalogInfo catalogInfo) {
		// The host is captured before the request, and the cast requires it to be a BaseActivity.
		final BaseActivity base = (BaseActivity) getActivity();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("parent_code", "" + catalogInfo.getFull_code());
		new CPHttp("book", "getcatalog", params)
				.setListener(new CPHttpResultListener() {
					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(JSONObject jsonObject) {
						if (!jsonObject.isNull("data")) {
							try {
								JSONArray jsonArray = jsonObject.getJSONArray("data");

								ArrayList<BookSortInfo> sortInfos = new ArrayList<BookSortInfo>();
								for( int i = 0 ; i < jsonArray.length(); i ++) {
									BookSortInfo info = new BookSortInfo();
									JSONObject object = (JSONObject) jsonArray.get(i);
									CatalogInfo catalog = new CatalogInfo();
									catalog.setBook_catalog_name(object.getString("book_catalog_name"));
									catalog.setFull_code(object.getInt("full_code"));
									info.setCatalog(catalog);
									sortInfos.add(info);
								}

								// The list starts with a "全部" entry carrying the parent's own
								// code, followed by each child, e.g. parent 12 with children A and
								// B gives [全部(12), A, B].
								ArrayList<CatalogInfo> cataList = new ArrayList<CatalogInfo>();
								CatalogInfo parentInfo = new CatalogInfo();
								parentInfo.setFull_code(catalogInfo.getFull_code());
								parentInfo.setBook_catalog_name("全部");
								cataList.add(parentInfo);
								String parentName = catalogInfo.getBook_catalog_name();

								for(BookSortInfo book : sortInfos) {
									CatalogInfo info = new CatalogInfo();
									info.setBook_catalog_name(book.getCatalog().getBook_catalog_name());
									info.setFull_code(book.getCatalog().getFull_code());
									cataList.add(info);
								}

								//add data and start
								Intent tmpIntent = new Intent(base, TLevelActivity.class);
								tmpIntent.setAction("KEY_TLEVEL_ACTION");
								tmpIntent.putExtra("KEY_CATA_LOG_PARENT_NAME", parentName);
								Bundle bundle = new Bundle();
								bundle.putSerializable("KEY_CATA_LOG_LIST", cataList);
								tmpIntent.putExtras(bundle);
								base.startActivity(tmpIntent);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onError(String errMsg, String code) {

					}
				}).doPostRequest();
	}

	/**
	 * Sizes each cover so three fit across the screen width: dp2pix of 80 is subtracted, the rest
	 * is divided by 3, and the height is width divided by 0.75. If dp2pix returns 240 and
	 * SCREEN_WIDTH is 1080, the cover is 280 wide and 373 high, and the title gets the same width.
	 */
	class BookViewHolder extends RecyclerView.ViewHolder {

		private final float ratio = 0.75f;
		private int baseWidth , baseHeight;
		private static final int parentMargin = 20;
		private static final int cardViewMargin = 30;
		private static final int imgvMargin = 30;

		public BookViewHolder(View view) {
			super(view);
			int margin = CPDeviceUtil.dp2pix(getContext(), parentMargin * 4);
			baseWidth = (int) ((SplashActivity.SCREEN_WIDTH - margin)/3.0f);
			baseHeight = (int) (baseWidth / ratio);
			cover = (ImageView) view.findViewById(R.id.iv_cover_fragment_child_child_item);
			title = (TextView) view.findViewById(R.id.tv_title_fragment_child_child_item);
			FrameLayout.LayoutParams coverlp = (FrameLayout.LayoutParams)cover.getLayoutParams();
			coverlp.width = baseWidth;
			coverlp.height = baseHeight;
			cover.setLayoutParams(coverlp);

			RelativeLayout.LayoutParams titlelp = (RelativeLayout.LayoutParams) title.getLayoutParams();
			titlelp.width = baseWidth;
			title.setLayoutParams(titlelp);
		}
		ImageView cover;
		TextView title;
	}

	private class BooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Starts empty rather than null, so getItemCount returns 0 before any data arrives.
		 */
		private ArrayList<BookDetailInfo> bookList = new ArrayList<BookDetailInfo>();

		public void setBookList(ArrayList<BookDetailInfo> bookList) {
			this.bookList = bookList;
		}

		public ArrayList<BookDetailInfo> getBookList() {
			return bookList;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BookViewHolder holder =  new BookViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fragment_child_child_item, parent, false));
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
			BookViewHolder holder = (BookViewHolder)h;
			BookDetailInfo book = bookList.get(position);
			holder.title.setText(book.getBookName());
			Picasso.with(getActivity()).load(book.getCoverUrl()).placeholder(R.drawable.defaultbook).into(holder.cover);
		}

		@Override
		public int getItemCount() {
			// The null check covers setBookList(null) when an entry has no books yet.
			return bookList == null? 0:bookList.size();
		}
	}
}
