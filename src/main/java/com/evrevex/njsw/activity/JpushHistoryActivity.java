/*
 * Shows a paged history of push notices fetched from the "notice"/"getlist" request, with
 * pull-to-refresh and a load-more footer. loadData advances the page counter and posts the
 * request. Each reply is parsed into infoList, which the adapter draws and the item click reads.
 * onRefresh resets paging and bumps generation, so replies to older requests are dropped. Tapping
 * an entry acts on its ntype: it opens a URL, a book, a reading dialog that speaks the text, or a
 * news page.
 */
package com.evrevex.njsw.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.model.BookModel;
import com.evrevex.njsw.model.JpushInfo;
import com.evrevex.njsw.util.ReadingDialog;
import com.evrevex.njsw.view.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JPush历史记录
 */
public class JpushHistoryActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, RefreshLayout.OnLoadListener,
		SwipeRefreshLayout.OnRefreshListener {

	private RefreshLayout mRefresh;
	private HistoryAdapter historyAdapter;
	private ProgressBar progressBar;
	private TextView tvMore;
	/**
	 * Shared by the adapter and onItemClick, and list positions index into it directly.
	 */
	ArrayList<JpushInfo> infoList = new ArrayList<>();
	private static final int PAGE_SIZE = 20;
	/**
	 * The last page requested. At 0, the next loadData asks for page 1.
	 */
	private int page = 0;
	/**
	 * Set once a page comes back short. It blocks further requests until onRefresh clears it.
	 */
	private boolean noMore;
	/** Bumped on every refresh so replies to requests sent before it are ignored. */
	private int generation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		initView();
	}

	/**
	 * Codes compared with the parsed ntype. LOCAL has no case in onItemClick or getView, so such
	 * entries do nothing and get no icon of their own.
	 */
	public final int NEWS = 0;
	public final int BOOK = 1;
	public final int URL = 2;
	public final int CONTENT = 3;
	public final int LOCAL = 4;

	private void initView() {
		setTitleBarColor(findViewById(R.id.common_title_parent));

		((TextView) findViewById(R.id.common_title_tv_title))
				.setText(getResources().getString(R.string.title_my_message));
		// The back icon exists only after the stub is inflated, so inflate must come before
		// findViewById.
		ViewStub viewStub = (ViewStub) findViewById(R.id.common_title_view_stub_back);
		viewStub.inflate();
		findViewById(R.id.common_title_iv_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		mRefresh = (RefreshLayout) findViewById(R.id.refresh_jpush);
		ListView listView = (ListView) findViewById(R.id.lv_history_jpush);
		listView.setOnItemClickListener(this);

		historyAdapter = new HistoryAdapter();
		listView.setAdapter(historyAdapter);

		mRefresh.setColorSchemeResources(R.color.orange);
		// 监听加载更多
		mRefresh.setOnLoadListener(this);
		mRefresh.setOnRefreshListener(this);

		View footView = getLayoutInflater().inflate(R.layout.xlistview_footer,
				null);
		tvMore = (TextView) footView.findViewById(R.id.tv_footer_more);
		progressBar = (ProgressBar) footView
				.findViewById(R.id.xlistview_footer_progressbar);

		progressBar.setVisibility(View.GONE);
		tvMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		// The footer takes one list position past the end of infoList, which is why onItemClick
		// checks the position against the list size.
		listView.addFooterView(footView);
		mRefresh.setChildView(listView);

		loadData();
	}

	/**
	 * 加载更多
	 */
	public void loadData() {
		// No request is sent; only the footer is reset to the no-more text.
		if (noMore) {
			mRefresh.setLoading(false);
			progressBar.setVisibility(View.GONE);
			tvMore.setVisibility(View.VISIBLE);
			tvMore.setText(res
					.getString(R.string.activity_jpush_history_no_more));
		} else {
			progressBar.setVisibility(View.VISIBLE);
			tvMore.setVisibility(View.GONE);

			// The counter is advanced before the request. Example: page 2 becomes 3 and the reply
			// for 3 is handled. On failure it drops back to 2, so the next call asks for 3 again.
			page++;
			final int requestPage = page;
			// Compared with generation in both callbacks, so a reply that arrives after a refresh
			// neither edits the list nor moves the page counter.
			final int requestGeneration = generation;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("platform", "android");
			params.put("tag", "njsw");
			params.put("page", page + "");
			params.put("pagesize", PAGE_SIZE + "");

			// 尝试网络请求
			CPHttp cpHttp = new CPHttp("notice", "getlist", params);
			cpHttp.setListener(new CPHttpResultListener() {

				@Override
				public void onSuccess(JSONObject json) {
					if (requestGeneration != generation) {
						return;
					}
					try {
						JSONArray mData = json.getJSONArray("data");
						int length = mData.length();
						// Parsing into a separate list means a failure partway through adds none
						// of that page's entries.
						ArrayList<JpushInfo> pageList = new ArrayList<>();
						for (int i = 0; i < length; i++) {
							JSONObject object = mData.getJSONObject(i);
							JpushInfo info = new JpushInfo();
							info.setAlert(object.getString("alert"));
							info.setCreate_data(object.getString("create_data"));
							info.setId(object.getString("id"));
							info.setNext(object.getString("ntext"));
							info.setNtype(object.getString("ntype"));
							info.setTitle(object.getString("title"));
							pageList.add(info);
						}
						// A refresh replaces the list only when its first page arrives, so the old
						// entries stay visible until then.
						if (requestPage == 1) {
							infoList.clear();
						}
						infoList.addAll(pageList);

						// Example: with PAGE_SIZE 20, a reply of 7 entries ends paging. A full
						// final page of 20 leaves it open, and the next request gets 0 entries,
						// which then sets noMore.
						if (length < PAGE_SIZE) {
							noMore = true;
						}
					} catch (Exception e) {
						page--;
					}

					// This runs even if parsing threw; then no entries of that page are added
					// and the footer offers "more" so the same page can be requested again.
					updateUI();
				}

				@Override
				public void onError(String errMsg, String code) {
					if (requestGeneration != generation) {
						return;
					}
					// Rolls the page back and clears noMore, so the footer offers the same page
					// again.
					page--;
					noMore = false;
					updateUI();
				}

				@Override
				public void onStart() {
				}
			});
			cpHttp.doPostRequest();
		}
	}

	/**
	 * 刷新UI
	 */
	private void updateUI() {
		// Stops both the pull spinner and the load-more state, whichever started the request.
		historyAdapter.notifyDataSetChanged();
		mRefresh.setRefreshing(false);
		mRefresh.setLoading(false);
		progressBar.setVisibility(View.GONE);
		tvMore.setVisibility(View.VISIBLE);
		if (noMore) {
			tvMore.setText(res
					.getString(R.string.activity_jpush_history_no_more));
		} else {
			tvMore.setText(res
					.getString(R.string.activity_jpush_history_more));
		}
	}

	@Override
	protected void onDestroy() {
		if (readingDialog != null) {
			readingDialog.destory();
		}

		super.onDestroy();
	}

	private ReadingDialog readingDialog;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position < infoList.size()) {
			JpushInfo jpushInfo = infoList.get(position);
			// ntype is kept as a string and parsed here to match the type constants; an unmatched
			// type falls through with no action.
			int type = Integer.parseInt(jpushInfo.getNtype());
			switch (type) {
			case URL:
				Intent urlIntent = new Intent();
				urlIntent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(jpushInfo.getNext());
				urlIntent.setData(content_url);
				startActivity(urlIntent);
				break;
			case BOOK:
				BookModel bookModel = new BookModel();
				// The same next field holds a URL, a book id, text to read, or a news id,
				// depending on the type.
				bookModel.bookClicked(this, Integer.parseInt(jpushInfo.getNext()));
				break;
			case CONTENT:
				// The dialog is created once, reused for later taps, and released in onDestroy.
				if (readingDialog == null) {
					readingDialog = new ReadingDialog(this);
				}
				readingDialog.initBaiduTTS();

				readingDialog.setContentInfo(jpushInfo.getNext());
				readingDialog.show();
				break;
			case NEWS:
				Intent mIntent = new Intent(this, NewsActivity.class);
				mIntent.putExtra("news_id", jpushInfo.getNext());
				startActivity(mIntent);
				break;
			}
		}
	}

	/**
	 * 历史记录适配器
	 */
	class ViewHolder {
		public TextView tv_history_title;
		public TextView tv_history_content;
		public TextView tv_history_time;
		public ImageView iv_history;

	}

	public class HistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return infoList.size();
		}

		/**
		 * Items are read straight from infoList, so these two methods return fixed values.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;

			// New rows look up their child views once and keep them in the tag, and recycled rows
			// reuse them.
			if (convertView == null) {
				convertView = LayoutInflater.from(JpushHistoryActivity.this)
						.inflate(R.layout.jpush_history_item, null);
				mHolder = new ViewHolder();
				mHolder.tv_history_title = (TextView) convertView
						.findViewById(R.id.tv_history_title);
				mHolder.tv_history_content = (TextView) convertView
						.findViewById(R.id.tv_history_content);
				mHolder.tv_history_time = (TextView) convertView
						.findViewById(R.id.tv_history_time);
				mHolder.iv_history = (ImageView) convertView
						.findViewById(R.id.iv_history_item);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			JpushInfo jpushInfo = infoList.get(position);
			mHolder.tv_history_title.setText("" + jpushInfo.getTitle());
			mHolder.tv_history_content.setText("" + jpushInfo.getAlert());
			mHolder.tv_history_time.setText("" + jpushInfo.getCreate_data());

			// Same type codes as onItemClick; here they pick the row icon.
			int type = Integer.parseInt(jpushInfo.getNtype());
			switch (type) {
			case NEWS:
				mHolder.iv_history.setImageResource(R.drawable.jpush_news);
				break;
			case BOOK:
				mHolder.iv_history.setImageResource(R.drawable.jpush_book);
				break;
			case URL:
				mHolder.iv_history.setImageResource(R.drawable.jpush_url);
				break;
			case CONTENT:
				mHolder.iv_history.setImageResource(R.drawable.jpush_content);
				break;
			}
			return convertView;
		}

	}

	@Override
	public void onLoad() {
		loadData();
	}

	@Override
	public void onRefresh() {
		// loadData increments the page, so the reload starts at page 1
		page = 0;
		// Replies to requests sent before this point now fail the generation check and are
		// ignored.
		generation++;
		noMore = false;
		loadData();
	}

}
