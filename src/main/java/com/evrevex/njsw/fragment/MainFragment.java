/*
 * Shows a horizontally scrolling row of top-level book category buttons above a ViewPager of their
 * subcategories, plus a weather and calendar panel. onCreateView builds the views and then calls
 * lazyLoad. The first load posts a category request, parses the reply into sortList and rebuilds
 * the UI. Later loads rebuild from the cached sortList. Each button's id is its position in
 * sortList, which is also the ViewPager page index. After layout, each button records a scroll
 * offset in horizontalItems so the selected button can be scrolled toward the screen centre.
 */
package com.evrevex.njsw.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.activity.HomeActivity;
import com.evrevex.njsw.activity.SearchActivity;
import com.evrevex.njsw.activity.SplashActivity;
import com.evrevex.njsw.adapter.ChildAdapter;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.model.BookSortInfo;
import com.evrevex.njsw.model.CatalogInfo;
import com.evrevex.njsw.util.WeatherAndCalendar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment{
	
	/**
	 * Root view inflated in onCreateView; initUI and the other methods look up child views through
	 * it.
	 */
	private View parent;
	private ViewPager vp;
	private LayoutInflater inflater;
	private LinearLayout llRoot;
	private HorizontalScrollView horizontalScrollView;
	private WeatherAndCalendar weatherAndCalendar;
	//当前选中的分类Index，全局用到
	private int currentCatalogIndex;
	//顶部的搜索图标
	private ImageView ivSearch;
	
	private ChildAdapter childAdapter;
	//存放分类和分类的子分类数据
	private ArrayList<BookSortInfo> sortList = new ArrayList<BookSortInfo>();
	/**
	 * Scroll offsets that centre each category button, filled in asynchronously as buttons finish
	 * layout and cleared on every rebuild.
	 */
	private ArrayList<Integer> horizontalItems = new ArrayList<Integer>(10);
	
	/**
	 * Set only after onCreateView has built the views, so lazyLoad does nothing if it is called
	 * before the UI exists.
	 */
	private boolean isPrepare;

	@Override
	public void lazyLoad(){
		// The network fetch happens only while sortList is still empty. Once categories are
		// cached, later calls just rebuild the buttons and pages, but the weather is reloaded
		// every time.
		if(isPrepare){
			if(sortList.size()==0){
				loadRootCatolog();//加载父级分类
			}else {
				updateUI();
			}
			loadWeather();//加载天气信息
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		parent = inflater.inflate(R.layout.fragment_main, null);
		initUI();
		isPrepare = true;
		lazyLoad();
		return parent;
	}
	/**
	 * 初始化UI
	 */
	private void initUI(){
		llRoot = (LinearLayout) parent.findViewById(R.id.ll_root_main_fragment);
		horizontalScrollView = (HorizontalScrollView) parent.findViewById(R.id.fragment_main_horizontalscrollview);
		vp = (ViewPager) parent.findViewById(R.id.vp_root_main_fragment);
		
		// Uses the child fragment manager because the pages are fragments nested inside this
		// fragment.
		childAdapter = new ChildAdapter(getChildFragmentManager());
		vp.setAdapter(childAdapter);
		
		// The stub must be inflated before common_title_iv_right can be found; otherwise ivSearch
		// would be null.
		ViewStub viewStub = (ViewStub) parent.findViewById(R.id.common_title_view_stub_right);
		viewStub.inflate();
		ivSearch = (ImageView) parent.findViewById(R.id.common_title_iv_right);
		ivSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAc(SearchActivity.class);
			}
		});
		
		
		//标题栏
		BaseActivity activity = (BaseActivity) getActivity();
    	activity.setTitleBarColor(parent.findViewById(R.id.common_title_parent));
    	
    	initWeatherCalendar();
    }
	
	/**
	 * 天气日历面板初始化
	 */
	private void initWeatherCalendar(){
		weatherAndCalendar = new WeatherAndCalendar(parent.findViewById(R.id.fragment_main_layout_weather_calendar),
				(HomeActivity) getActivity());
	}
	
	private void updateUI(){
		updateRootItems();
	}
	/**
	 * 根据父级分类数据更新UI
	 */
	private void updateRootItems(){
		// Clears the old buttons and offsets so that repeated calls do not duplicate buttons or
		// mix stale offsets with new ones.
		llRoot.removeAllViews();//清除之前创建的分类index
		horizontalItems.clear();
		ArrayList<ArrayList<CatalogInfo>> catalogList = 
								new ArrayList<ArrayList<CatalogInfo>>();
		Button btn;
		for(int i=0;i<sortList.size();i++){
			BookSortInfo info = sortList.get(i);
			btn = (Button) inflater.inflate(R.layout.main_fragment_root_item, llRoot,false);
			btn.setText(info.getCatalog().getBook_catalog_name());
			// Reusing the index as the view id lets rootItemListener turn a click straight into a
			// page index.
			btn.setId(i);
			btn.setOnClickListener(rootItemListener);
			llRoot.addView(btn);
			final Button btn2 = btn;
			btn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
						btn2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}else {
						btn2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					// Centres the button. For example, left 500, width 100 and screen width 720
					// give 500 - (720-100)/2 = 190.
					horizontalItems.add(btn2.getLeft()-
							(SplashActivity.SCREEN_WIDTH-btn2.getWidth())/2);
				}
			});//布局完成后getLeft()才有值
			ArrayList<CatalogInfo> tmpList = sortInfo2CataInfo(info.getSortInfosList());
			//存入的是Info对象
			catalogList.add(tmpList);
		}
		
		// Resets the index to the first page when the new list is shorter than the remembered
		// index. With an empty list it becomes 0, and changeStatus then touches no button.
		if(currentCatalogIndex>=catalogList.size()){
			currentCatalogIndex = 0;
		}
		childAdapter.setCatalogList(catalogList);
		vp.setCurrentItem(currentCatalogIndex);
		changeStatus(currentCatalogIndex);
	}
	
	/**
	 * 分类数据转换的方法
	 */
	private ArrayList<CatalogInfo> sortInfo2CataInfo(ArrayList<BookSortInfo> sortInfos){
		// A null child list yields an empty list, so a category with no children still gets an
		// empty page entry and page indexes stay aligned with the buttons.
		ArrayList<CatalogInfo> catalogInfos = new ArrayList<CatalogInfo>();
		if(sortInfos!=null){
			for(BookSortInfo sortInfo:sortInfos){
				CatalogInfo cataInfo = new CatalogInfo();
				cataInfo.setBook_catalog_name(sortInfo.getCatalog().getBook_catalog_name());
				cataInfo.setFull_code(sortInfo.getCatalog().getFull_code());
				cataInfo.setCover_url(sortInfo.getCatalog().getCover_url());
				catalogInfos.add(cataInfo);
			}
		}
		return catalogInfos;
	}
	
	/**
	 * 父级分类的点击切换到某一页去，并且修改Index和字体的状态
	 */
	private View.OnClickListener rootItemListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The id is the button's sortList index, assigned in updateRootItems.
			int id = v.getId();
			changeStatus(id);
			vp.setCurrentItem(id);
		}
	};
	/**
	 * 滑动到指定的位置并更新当前Index，修改相应的字体状态
	 */
	private void changeStatus(int selectedIndex){
		currentCatalogIndex = selectedIndex;//更新Index
		// No scroll happens if this button's layout callback has not yet recorded its offset.
		if(currentCatalogIndex<horizontalItems.size()){
			// The 100 ms delay gives pending layout passes time to finish before scrolling; the
			// offset is read again when the Runnable runs.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					horizontalScrollView.smoothScrollTo(horizontalItems.get(currentCatalogIndex), 0);
				}
			}, 100);
		}
		//修改字体的状态
		Button btn;
		// Exactly one button, the one at selectedIndex, ends up in the selected state.
		for(int i=0;i<sortList.size();i++){
			btn = (Button) llRoot.getChildAt(i);
			btn.setSelected(false);
			if(i==selectedIndex){
				btn.setSelected(true);
			}
		}
	}
	
	/**
	 * 加载天气
	 */
	private void loadWeather(){
		weatherAndCalendar.loadData();
	}
	
	/**
	 * 加载父级分类及其子分类
	 */
	private void loadRootCatolog(){
		// The activity is captured when the request is made, and every callback checks it for null
		// before touching the dialog or Toast.
		final BaseActivity base = (BaseActivity) getActivity();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("parent_name", "农家书屋");
		params.put("level", "2");
		new CPHttp("book", "getcategory", params).setListener(new CPHttpResultListener() {
			@Override
			public void onStart() {
				if(base!=null){
					base.showLoadingDlg();
				}
			}
			@Override
			public void onError(String errMsg,String code) {
				if(base!=null){
					base.hideLoadingDlg();
					Toast.makeText(base, "获取分类失败,因为"+errMsg, Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onSuccess(JSONObject json) {
				if(base!=null){
					base.hideLoadingDlg();
				}
				// A reply without data leaves sortList unchanged, so updateUI below redraws
				// whatever categories were already cached.
				if(!json.isNull("data")){
					sortList.clear();
					try {
						JSONArray jsonArray = json.getJSONArray("data");
						for(int i=0;i<jsonArray.length();i++){
							BookSortInfo sortInfo = new BookSortInfo();
							JSONObject object = (JSONObject) jsonArray.get(i);
							CatalogInfo catalog = new CatalogInfo();
							catalog.setBook_catalog_name(object.getString("book_catalog_name"));
							// full_code is read as an int, so a non-numeric value throws
							// JSONException.
							catalog.setFull_code(object.getInt("full_code"));
							sortInfo.setCatalog(catalog);
							if(!object.isNull("children")){
								JSONObject childrenObject = object.getJSONObject("children");
								if(!childrenObject.isNull("data")){
									JSONArray childrenArray = childrenObject.getJSONArray("data");
									ArrayList<BookSortInfo> sortInfosList = new ArrayList<BookSortInfo>();
									for(int j=0;j<childrenArray.length();j++){
										BookSortInfo childSortInfo = new BookSortInfo();
										JSONObject childObject = (JSONObject) childrenArray.get(j);
										CatalogInfo childCatalog = new CatalogInfo();
										childCatalog.setBook_catalog_name(childObject.getString("book_catalog_name"));
										childCatalog.setFull_code(childObject.getInt("full_code"));
										// Only child entries carry a cover URL, taken from
										// "thumb". Top-level categories have only a name and code.
										childCatalog.setCover_url(childObject.getString("thumb"));
										childSortInfo.setCatalog(childCatalog);
										sortInfosList.add(childSortInfo);
									}
									sortInfo.setSortInfosList(sortInfosList);
								}
							}
							sortList.add(sortInfo);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				updateUI();//加载完数据再更新界面
			}
		}).doPostRequest();
	}
	
}
