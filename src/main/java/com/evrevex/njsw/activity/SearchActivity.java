/*
 * Runs a book search screen. At start it fetches seven hot words and shows them as tappable
 * colored chips. A query can come from the IME search key, an autocomplete suggestion, a chip, or
 * voice, and every path goes through setInfo. setInfo strips whitespace, stores searchContent,
 * calls onRefresh and records the query in history. onRefresh resets to page 1, and onLoad, from
 * pull-up or a footer tap, advances the page. Both then call getData, which posts "getlist". Page
 * 1 replaces bookList and later pages append to it, a short page sets noMore, and a failed page is
 * rolled back. SearchListAdapter renders bookList.
 */
package com.evrevex.njsw.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.model.BookDetailInfo;
import com.evrevex.njsw.model.BookModel;
import com.evrevex.njsw.util.SpeechRecognizeUtil;
import com.evrevex.njsw.view.RefreshLayout;
import com.evrevex.njsw.view.WrapView;
import com.talrivel.android.fbreader.countrysidebookhouse.AutoCompleteTextViewAdapter;
import com.talrivel.android.fbreader.countrysidebookhouse.util.SQLiteCountrysideBookHouseDatabase;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索界面
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,
	RefreshLayout.OnLoadListener,SwipeRefreshLayout.OnRefreshListener{
	
	/**
	 * This is the message code mHandler uses to open voice recognition.
	 */
	private final int speech = -2;//语音
	
	private TextView  tv_more;//更多按钮
	
	private ProgressBar progressBar;//加载数据显示
	
	private RefreshLayout mRefresh;//下拉刷新、上拉加载布局
	
	private LinearLayout ll_hot_search;//热搜框
	
	private WrapView wrap_hot_word;//热词
	
	private ListView lv_search;//搜索结果列表
	
	private AutoCompleteTextView tv_search; //搜索输入框
	
	private ImageView iv_clear;//清除搜索图片框
	
	private AutoCompleteTextViewAdapter searchContentAdapter;//搜索适配器
	
	
	/**
	 * The page is 1-based. onLoad increments it before getData reads it, and failures decrement it
	 * again so the next attempt asks for the same page.
	 */
	private int page = 1;//当前页 
	
	/**
	 * This is set when a page comes back shorter than pagerSize, and it is cleared only by
	 * onRefresh.
	 */
	boolean noMore;//是否没有更多数据
	
	/**
	 * This holds the whitespace-free query. While it is null or empty, onRefresh does nothing.
	 */
	private String searchContent;
	
	/**
	 * getData sends the literal "20" as pageSize, so this value must stay equal to it. Otherwise a
	 * full page could be taken as the last one, or the last as a full one.
	 */
	private final int pagerSize = 20;//每一页加载条数
	
	private ArrayList<BookDetailInfo> bookList = new ArrayList<BookDetailInfo>();
	
	private SearchListAdapter searchAdapter;
	
	private SpeechRecognizeUtil mSpeechRecognizeUtil;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		ButterKnife.bind(this);
		
		initView();
	}
	
	private void initView(){
		setStatusBarColor(findViewById(R.id.view_search),R.color.orange);
		
		//footer view 上拉加载文件
		View footView = getLayoutInflater().inflate(R.layout.xlistview_footer, null);
		// Tapping the footer text takes the same load-more path as pulling up.
		tv_more = (TextView)footView.findViewById(R.id.tv_footer_more);
		tv_more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onLoad();
				
			}
		});
		progressBar = (ProgressBar)footView.findViewById(R.id.xlistview_footer_progressbar);
		progressBar.setVisibility(View.GONE);
		
		//取消键
		findViewById(R.id.tv_search_cancel).setOnClickListener(this);//取消
		//语音键
		findViewById(R.id.iv_search_voice).setOnClickListener(this);//语音
		
		//ll_hot_search是“热门搜索”布局
		ll_hot_search = (LinearLayout)findViewById(R.id.ll_hot_search);//热门搜索
		mRefresh = (RefreshLayout)findViewById(R.id.refresh_search);//刷新布局
		lv_search = (ListView)findViewById(R.id.lv_search);//搜索列表
		tv_search = (AutoCompleteTextView)findViewById(R.id.tv_search);//搜索输入框
		iv_clear = (ImageView)findViewById(R.id.iv_search_clear);//图片
		iv_clear.setOnClickListener(this);
		
		wrap_hot_word = (WrapView)findViewById(R.id.wrap_hot_word);//热词
		//搜索结果列表
		searchAdapter = new SearchListAdapter();
		
		lv_search.addFooterView(footView);
		lv_search.setAdapter(searchAdapter);
		lv_search.setOnItemClickListener(this);
		

		mRefresh.setColorSchemeResources(R.color.orange);//刷新颜色
		mRefresh.setChildView(lv_search);
		mRefresh.setOnLoadListener(this);
		mRefresh.setOnRefreshListener(this);
		// Results stay hidden until the first search, leaving only the hot-words panel.
		mRefresh.setVisibility(View.GONE);
		
		//搜索输入框的自动补全
		searchContentAdapter = new AutoCompleteTextViewAdapter(this);
		tv_search.setAdapter(searchContentAdapter);
		tv_search.setThreshold(0);
		tv_search.setImeActionLabel("搜索", EditorInfo.IME_ACTION_SEARCH);
		tv_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// event is null for plain IME actions, so Enter is checked only when a key event
				// exists.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
	                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String content = tv_search.getText().toString();
					setInfo(content);
					// This runs after setInfo has saved the query to history.
					searchContentAdapter.refresh();
					
					handled = true;
				}
				return handled;
			}
		});//输入完毕
		
		tv_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String content = (String)parent.getAdapter().getItem(position);
				setInfo(content);
			}
		});
		
		tv_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while the box holds text.
				if(s == null || s.length() == 0){
					iv_clear.setVisibility(View.GONE);
				}else{
					iv_clear.setVisibility(View.VISIBLE);
				}
				
			}
		});
		iv_clear.setVisibility(View.GONE);
		
		getHotData();
	}
	/**
	 * 
	 * @param content 为搜索的内容
	 */
	public void setInfo(String content){
		if(content != null){
			 // The pattern removes every whitespace character, including inner spaces, so "红 楼 梦"
			 // becomes "红楼梦". Input that is only spaces ends up empty and gets the prompt toast.
			 String s = content.replaceAll("\\s*", "");
			 if(s.length() > 0){
			 	tv_search.setText(s);
			 	// This moves the cursor to the end of the normalized text that was written back to
			 	// the box.
			 	tv_search.setSelection(s.length());
			 	searchContent = s;
			 	onRefresh();//OnRefresh里面调用了getData()
			 	SQLiteCountrysideBookHouseDatabase.getInstance(this).insertHistoryRecord(s);
			}else{
				Toast.makeText(this, "请输入内容后再搜索", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, "请输入内容后再搜索", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_search_voice://语音图片
			//SpeechRecognizeUtil识别语音得到搜索内容
			//并调用setInfo(content)
			Message msg = Message.obtain();
			msg.what = speech;
			msg.obj = "local";
			mHandler.sendMessage(msg);
			break;
			
		case R.id.iv_search_clear://清除按钮
			tv_search.setText("");
			// Clearing searchContent also makes pull-to-refresh do nothing until the next search.
			searchContent = "";
			mRefresh.setVisibility(View.GONE);
			ll_hot_search.setVisibility(View.VISIBLE);
			break;
			
		case R.id.tv_search_cancel://取消
			finish();
			break;
		
		}
		
	}
	//添加热词，每个热词使用不同颜色的背景
	private void addHotWord(ArrayList<String> hotWords){
		// Each chip takes the drawable at its own index. getHotData asks for seven words, matching
		// these seven backgrounds.
		int[] hotBg = new int[]{R.drawable.mybutton_border_green,R.drawable.mybutton_border_blue,
				R.drawable.mybutton_border_purple,R.drawable.mybutton_border_green1,
				R.drawable.mybutton_border_orange,R.drawable.mybutton_border_deepblue,
				R.drawable.mybutton_border_red}; 
		for (int i = 0; i < hotWords.size(); i++) {
			TextView textView = new TextView(this);
			textView.setText(hotWords.get(i));
			textView.setTextColor(getResources().getColor(R.color.gray1));
			textView.setBackgroundResource(hotBg[i]);
			textView.setTextSize(18);
			// The padding is given in dp and converted to pixels, so chips keep their size across
			// screen densities.
			textView.setPadding(dp2px(12), dp2px(6), dp2px(12), dp2px(6));
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String search = ((TextView)v).getText().toString();
					tv_search.setText(search);
					setInfo(search);
				}
			});
			
			wrap_hot_word.addView(textView);
		}
	}
	private void getHotData(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pageSize","7");//热词数量
		params.put("isnjsw","1");
		CPHttp request = new CPHttp("book", "gethotword", params);
		request.setListener(new CPHttpResultListener() {
			
			@Override
			public void onSuccess(JSONObject json) {
				if(json != null){
					try {
						Log.e("search hot word json:", json.toString());
						// Chips are added only for code "100". Parse errors and onError are
						// silent, so the hot panel may simply stay empty.
						if(json.getString("code").equals("100")){
							JSONArray data = json.getJSONArray("data");
							ArrayList<String> hotWords = new ArrayList<String>();
							for (int i = 0; i < data.length(); i++) {
								JSONObject wordObj = data.getJSONObject(i);
								String hotWord = wordObj.getString("word");
								hotWords.add(hotWord);
							}
							
							addHotWord(hotWords);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onError(String errorMsg, String code) {
				
			}
		});
		
		request.doPostRequest();
	}
	
	private void getData(){
		// The result list is shown as soon as a search request is made.
		mRefresh.setVisibility(View.VISIBLE);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("search",searchContent);
		params.put("catalog_name", "农家书屋");
		params.put("page", page+"");
		params.put("pageSize", "20");
		CPHttp request = new CPHttp("book", "getlist", params);
		request.setListener(new CPHttpResultListener() {
			
			@Override
			public void onSuccess(JSONObject json) {
				tv_more.setText("更多");
				mRefresh.setVisibility(View.VISIBLE);
				ll_hot_search.setVisibility(View.GONE);
				//当前页page等于1的时候清除bookList的内容
				if(page == 1){
					bookList.clear();
				}
				try{
					// If "data" is missing, a message is shown and a load-more page is rolled
					// back. Books parsed before the failure stay in the list.
					JSONArray objArr = json.getJSONArray("data");
					for (int i = 0; i < objArr.length(); i++) {
						JSONObject obj = objArr.getJSONObject(i);
						BookDetailInfo book = new BookDetailInfo();
						// A key that is absent or JSON null is skipped, leaving that
						// BookDetailInfo field unset.
						if(!obj.isNull("book_name")){
							book.setBookName(obj.getString("book_name"));
						}
						if(!obj.isNull("book_author")){
							book.setAuthorName(obj.getString("book_author"));
						}
						if(!obj.isNull("book_id")){
							book.setBookId(obj.getString("book_id"));
						}
						if(!obj.isNull("book_desc")){
							book.setBookSummary(obj.getString("book_desc"));
						}
						bookList.add(book);
					}
					//当objArr.length()<每一页加载条数时，不再加载更多
					if(objArr.length() < pagerSize){
						// For 45 matches, pages 1 and 2 each return 20 and page 3 returns 5. That
						// short page sets noMore, so the next load-more only shows the end text.
						noMore = true;
					}
					
				}catch(Exception e){
					if(page > 1){
						page--;
					}
					Toast.makeText(SearchActivity.this, "加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
				}
				
				//搜索的时候键盘自动消失
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);   
			    // Hiding the keyboard here reveals the results after a search from the IME.
			    imm.hideSoftInputFromWindow(tv_search.getWindowToken(), 0);   
				//停止刷新和加载
				mRefresh.setRefreshing(false);
				mRefresh.setLoading(false);
				//加载更多改动
				if(noMore){
					tv_more.setText("没有更多搜索数据");
				}else{
					tv_more.setText("更多");
				}
				// onLoad swapped the footer for the spinner, so this restores the footer text
				// either way.
				tv_more.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				
				searchAdapter.notifyDataSetChanged();
				
			}
			
			@Override
			public void onStart() {
				
				
			}
			
			@Override
			public void onError(String errorMsg, String code) {
				// Rolling back keeps a retry on the failed page instead of skipping it. Page 1
				// never drops below 1.
				if(page > 1){
					page--;
				}
				mRefresh.setRefreshing(false);
				mRefresh.setLoading(false);
				tv_more.setText("更多");
				tv_more.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				Toast.makeText(SearchActivity.this, "加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
		
		request.doPostRequest();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//footer不在bookList中，点击footer时忽略
		if(position < bookList.size()){
			// The footer sits at position bookList.size(), for example 20 with twenty books, so
			// the check above keeps taps on it out of bookList. BookModel opens the chosen book.
			BookModel bookModel = new BookModel();
			bookModel.bookClicked(this, bookList.get(position));
		}
	}
	@Override
	public void onLoad() {
		// The page must be advanced before getData, because getData reads the field to build the
		// request.
		if (!noMore){
			page ++;
			getData();
			tv_more.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}else{
			tv_more.setVisibility(View.VISIBLE);//显示tv_more提示无更多加载数据
			progressBar.setVisibility(View.GONE);
			tv_more.setText("无更多搜索书籍");
		}
		
	}
	@Override
	public void onRefresh() {
		if(!TextUtils.isEmpty(searchContent)){
			// A new or repeated search always starts over from page 1 with load-more enabled
			// again. The old list is cleared only when the response arrives.
			page = 1;
			noMore = false;
			getData();
		}
	}
	
	
	/**
	 * The adapter reads bookList directly, so each change to the list must be followed by
	 * notifyDataSetChanged, as getData does after every response.
	 */
	private class SearchListAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return bookList.size();
		}
		@Override
		public Object getItem(int position) {
			return bookList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A fresh row stores its views in a tag, and a recycled row reuses them, avoiding
			// repeated lookups while scrolling.
			if(convertView == null){
				convertView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_tlevel, null);
				holder = new ViewHolder();
				holder.bookname = (TextView)convertView.findViewById(R.id.tv_tlevel_title);
				holder.author = (TextView)convertView.findViewById(R.id.tv_tlevel_author);
				holder.mummary = (TextView)convertView.findViewById(R.id.tv_tlevel_summary);
				holder.image = (ImageView)convertView.findViewById(R.id.img_tlevel_cover);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			BookDetailInfo bookInfo = (BookDetailInfo)getItem(position);
			holder.bookname.setText(bookInfo.getBookName());
			holder.author.setText(bookInfo.getAuthorName());
			holder.mummary.setText(bookInfo.getBookSummary());
			// An empty image URL shows the default cover. Otherwise Picasso loads the URL and
			// shows the same cover while loading.
			if(TextUtils.isEmpty(bookInfo.getImageUrl())){
				holder.image.setBackgroundResource(R.drawable.defaultbook);
			}else{
				Picasso.with(SearchActivity.this).load(bookInfo.getImageUrl())
				.placeholder(R.drawable.defaultbook).into(holder.image);
			}
			return convertView;
		}
		
	}
	
	/**
	 * This caches one row's views so recycled rows skip repeated lookups.
	 */
	private class ViewHolder{
		TextView bookname,author,mummary;
		ImageView image;
	}
	
	
	//语音图片和searchContent联系在一起
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case speech:
				// The recognizer is built on the first voice tap and reused after that, and later
				// taps call show(). Non-empty results go through setInfo like typed text.
				if (mSpeechRecognizeUtil == null) {
					mSpeechRecognizeUtil = new SpeechRecognizeUtil(SearchActivity.this,
							new SpeechRecognizeUtil.VoiceCallback() {
								
								@Override
								public void doResult(String resultStr) {
									if (!resultStr.equals("")) {
										Log.e("resultStr", resultStr);
										setInfo(resultStr);
									}
								}
							});
				} else {
					mSpeechRecognizeUtil.show();
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any recognition dialog still showing is hidden when the screen is destroyed.
		if (mSpeechRecognizeUtil != null && mSpeechRecognizeUtil.isShow()) {
			mSpeechRecognizeUtil.hide();
		}
	}
	
}
