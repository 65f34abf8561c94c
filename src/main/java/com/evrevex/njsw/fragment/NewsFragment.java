/*
 * Shows a paged list of news items under a banner of ad pictures, fetched through CPHttp post
 * requests and refreshed by swipe or by tapping the list footer. onCreateView builds the list
 * (reusing rootView), then lazyLoad triggers onRefresh, which resets hotPage to 1 and starts
 * loadNewsData and loadPic together. News replies fill infoList and updateNewsUI redraws the
 * adapter; ad replies replace picList and updatePicUI rebuilds the banner. onLoad moves hotPage on
 * only when the last page came back full, and each news callback drops its reply if hotPage has
 * changed since the request. Tapping a row opens NewsActivity for that item.
 */
package com.evrevex.njsw.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.BaseActivity;
import com.evrevex.njsw.activity.NewsActivity;
import com.evrevex.njsw.cputil.log.CPLog;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.model.NewsInfo;
import com.evrevex.njsw.model.PicInfo;
import com.evrevex.njsw.view.BannerLayout;
import com.evrevex.njsw.view.RefreshLayout;
import com.talrivel.android.fbreader.shelf.MyHotAdapter;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh, load-more and row-click listener; initView wires all three to the
 * views.
 */
public class NewsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        RefreshLayout.OnLoadListener, AdapterView.OnItemClickListener {

    private final static String TAG = NewsFragment.class.getSimpleName();
    private View rootView;
    private MyHotAdapter newsAdapter;
    /**
     * Set in onCreateView once the views exist, so lazyLoad does nothing if it is called before
     * the view is built.
     */
    private boolean isPrepare;
    private RefreshLayout mRefresh;
    /**
     * Page number of the most recent news request, starting at 1. Each page holds up to 10 items,
     * matching pageSize in loadNewsData and the hotPage * 10 test in onLoad.
     */
    private int hotPage = 1;
    private BannerLayout bannerLayout;
    private TextView tv_more;
    private ProgressBar progressBar;
    private Banner banner;
    private Resources res;
    private LinearLayout ll_point;
    private TextView tv_pager_name;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView survives view recreation, so the layout is inflated only the first time; later
        // calls rebind the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_news, null);
        }
        res = getResources();
        initView(inflater);
        isPrepare = true;
        lazyLoad();
        return rootView;
    }

    public void initView(LayoutInflater inflater) {
        ((BaseActivity)getActivity()).setTitleBarColor(rootView.findViewById(R.id.common_title_parent));
        TextView tv_title = (TextView) rootView.findViewById(R.id.common_title_tv_title);
        tv_title.setText(res.getString(R.string.title_hot_infomation));

        ListView listView = (ListView) rootView.findViewById(R.id.lv_news);
        mRefresh = (RefreshLayout) rootView.findViewById(R.id.refresh_news);
        // initView runs on every onCreateView while rootView is reused. Building and adding the
        // header and footer only once stops them stacking up, keeps the fields on the views in
        // the list, and keeps the banner at position 0 as onItemClick expects.
        if (listView.getHeaderViewsCount() == 0) {
            View hotHeader = inflater.inflate(R.layout.hot_view_header, null);
            ll_point = (LinearLayout) hotHeader.findViewById(R.id.ll_news_point);
            tv_pager_name = (TextView) hotHeader.findViewById(R.id.tv_news_pager_name);
            banner = (Banner) hotHeader.findViewById(R.id.banner);

            //列表底部布局
            View footView = inflater.inflate(R.layout.xlistview_footer, null);
            tv_more = (TextView) footView.findViewById(R.id.tv_footer_more);
            progressBar = (ProgressBar) footView.findViewById(R.id.xlistview_footer_progressbar);
            progressBar.setVisibility(View.GONE);
            tv_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("onLoad:", "onLoad");
                    onLoad();
                }
            });
            listView.addHeaderView(hotHeader);
            listView.addFooterView(footView);
        }
        // A new adapter is built on every initView, but over the same infoList, so data loaded
        // earlier still shows.
        newsAdapter = new MyHotAdapter(getActivity(), infoList);
        listView.setAdapter(newsAdapter);
        listView.setOnItemClickListener(this);

        mRefresh.setColorSchemeResources(R.color.red, R.color.orange);
        mRefresh.setChildView(listView);
        mRefresh.setOnLoadListener(this);
        mRefresh.setOnRefreshListener(this);
    }

    //加载新闻资源
    private void loadNewsData() {
        final BaseActivity base = (BaseActivity) getActivity();
        // Captures the page this request is for. The callbacks compare it with hotPage and discard
        // the reply once a refresh or another load has moved hotPage on, so a late page 3 reply
        // cannot land in a list just reset to page 1.
        final int page = hotPage;
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "0");
        params.put("page", "" + hotPage);
        params.put("pageSize", "10");
        new CPHttp("news", "getlist", params).setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errMsg, String code) {
                if (base != null) {
                    base.hideLoadingDlg();
                }
                CPLog.logE(TAG, "news getlist error:" + errMsg);
                if (page != hotPage)
                    return;
                // A failed later page rolls hotPage back so the next onLoad asks for the same page
                // again; page 1 stays at 1.
                if (page > 1)
                    hotPage--;
                updateNewsUI();
            }

            @Override
            public void onSuccess(JSONObject result) {
                if (base != null) {
                    base.hideLoadingDlg();
                }
                if (page != hotPage)
                    return;

                try {
                    JSONArray array = result.getJSONArray("data");
                    if (hotPage == 1)
                        infoList.clear(); //第一页，清空数据，重新缓存
                    int total = array.length();
                    for (int i = 0; i < total; i++) {
                        NewsInfo newsInfo = new NewsInfo();
                        JSONObject json = array.getJSONObject(i);
                        if (!json.isNull("title")) {
                            newsInfo.setTitle("" + json.getString("title")); //title
                        }
                        if (!json.isNull("news_face")) {
                            newsInfo.setPic("" + json.getString("news_face"));///pic_url
                        }
                        if (!json.isNull("content")) {
                            newsInfo.setContent("" + json.getString("content"));//content
                        }
                        if (!json.isNull("news_desc")) {
                            newsInfo.setDesc("" + json.getString("news_desc"));//desc
                        }
                        if (!json.isNull("create_date")) {
                            newsInfo.setTime("" + json.getString("create_date"));//create_date
                        }
                        // The item's type comes from news_tag when it is present and non-empty,
                        // otherwise from type_name; if both are missing the type is left unset.
                        if (!json.isNull("news_tag") && json.getString("news_tag").length() != 0)
                            newsInfo.setType(json.getString("news_tag"));
                        else if (!json.isNull("type_name"))
                            newsInfo.setType("" + json.getString("type_name"));//tag or type_name

                        infoList.add(newsInfo);
                    }
                    updateNewsUI();
                } catch (JSONException ex) {
                    CPLog.logE(TAG, "news getlist error:" + ex.getMessage());
                    // Items parsed before the bad entry stay in infoList; updateNewsUI still runs
                    // so the refresh and footer spinners stop.
                    updateNewsUI();
                }
            }
        }).doPostRequest();
    }

    /**
     * Shared end state for every news reply, success or error: both refresh indicators off, the
     * footer's more text shown instead of its progress bar, and the list redrawn from infoList.
     */
    private void updateNewsUI() {
        mRefresh.setRefreshing(false);
        mRefresh.setLoading(false);
        tv_more.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        newsAdapter.notifyDataSetChanged();
    }

    //顶部广告图片列表
    ArrayList<PicInfo> picList = new ArrayList<PicInfo>();
    /**
     * infoList backs the adapter and is also handed to NewsActivity; picList holds the banner
     * entries, and an empty picList is what lets lazyLoad start a load.
     */
    ArrayList<NewsInfo> infoList = new ArrayList<>();
    ArrayList<NewsInfo> tempInfo = new ArrayList<>();

    //加载推荐图片
    private void loadPic() {
        // This callback also hides the loading dialog, because onRefresh starts this request and
        // the news request together and both replies hide it.
        final BaseActivity base = (BaseActivity) getActivity();
        HashMap<String, String> params = new HashMap<>();
        params.put("ad_position_name", "热门资讯");

        new CPHttp("ad", "getlistbyposition", params).setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errMsg, String code) {
                if (base != null) {
                    base.hideLoadingDlg();
                }
                CPLog.logE(TAG, "ad getlistbyposition error:" + errMsg);
            }

            @Override
            public void onSuccess(JSONObject json) {
                if (base != null) {
                    base.hideLoadingDlg();
                }
                try {
                    JSONArray array = json.getJSONArray("data");
                    // The banner list is replaced, not appended to; on a network error or bad JSON
                    // the old banner stays as it was.
                    picList.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        PicInfo picInfo = new PicInfo();
                        if (!jsonObject.isNull("ad_text")) {
                            picInfo.setNewsName(jsonObject.getString("ad_text"));
                        }
                        if (!jsonObject.isNull("ad_url")) {
                            picInfo.setNewsUrl(jsonObject.getString("ad_url"));
                        }
                        if (!jsonObject.isNull("ad_alt_pic")) {
                            // The picture path is prefixed with a fixed host; an entry without
                            // ad_alt_pic keeps a null picture URL.
                            picInfo.setPicUrl("http://www.readercloud.example" + jsonObject.getString("ad_alt_pic"));
                        }
                        picList.add(picInfo);
                    }
                    updatePicUI();
                } catch (JSONException ex) {
                    CPLog.logE(TAG, "ad getlistbyposition error:" + ex.getMessage());
                }
            }
        }).doPostRequest();
    }

    private void updatePicUI() {
        mRefresh.setRefreshing(false);
        mRefresh.setLoading(false);
        // Two lists built in step from picList, so image i and title i belong to the same ad.
        List<String> list = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (PicInfo info : picList){
            list.add(info.getPicUrl());
            titles.add(info.getNewsName());
        }
        //设置样式和图片加载器
        banner.setBannerStyle(4);
        // Banner images are the URL strings built above, which PicassoImageLoader casts back to
        // String.
        banner.setImageLoader(new PicassoImageLoader());
        //设置图片集合
        banner.setImages(list);
        //设置banner动画效果
        banner.setBannerAnimation(Transformer.DepthPage);
        //设置标题集合（当banner样式有显示title时）
        banner.setBannerTitles(titles);
        //设置自动轮播
        banner.isAutoPlay(true);
        //设置轮播时间
        banner.setDelayTime(3000);
        //设置指示器位置（当banner模式中有指示器时）
        banner.setIndicatorGravity(6);
        //banner设置方法全部调用完毕时最后调用
        banner.start();
    }

    @Override
    public void lazyLoad() {
        // Loads only once the view is ready and while no banner items exist; after the first
        // successful ad reply, further lazyLoad calls do nothing.
        if (isPrepare && (picList == null || picList.size() <= 0)) {
            ((BaseActivity)getActivity()).showLoadingDlg();
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // Reset before loadNewsData reads hotPage, so the request is for page 1 and any reply
        // still in flight for a later page is ignored.
        hotPage = 1;
        loadNewsData();
        loadPic();
    }

    @Override
    public void onLoad() {
        // A page shorter than 10 means the end was reached. Example: hotPage 2 with 15 items gives
        // 15 < 20, so no request is sent; with 20 items hotPage becomes 3 and page 3 is fetched.
        if (infoList.size() < hotPage * 10) {
            Toast.makeText(getActivity(), "无更多资讯", Toast.LENGTH_SHORT).show();
            tv_more.setText("无更多资讯");
        } else {
            hotPage++;
            loadNewsData();
            // The footer shows its progress bar until updateNewsUI swaps the more text back in.
            tv_more.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the banner's timed page changes when the fragment is destroyed.
        banner.stopAutoPlay();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the banner header
        if (position >= 1 && position <= infoList.size()) {
            Intent mIntent = new Intent(getActivity(), NewsActivity.class);
            // Lists of 50 or more items are not attached; NewsActivity then receives only the
            // index, title and content.
            if (infoList.size() < 50) {
                mIntent.putParcelableArrayListExtra("news_list", infoList);
            }
            // List positions count the header, so position 1 maps to infoList index 0; the footer
            // position, size + 1, is excluded by the check above.
            mIntent.putExtra("news_index", position - 1);
            String titles = infoList.get(position - 1).getTitle();
            String contents = infoList.get(position - 1).getContent();
            mIntent.putExtra("title", titles);//title
            mIntent.putExtra("content", contents);//content
            startActivity(mIntent);
        }
    }

    private void enableDisableSwipeRefresh(boolean enable) {
        if (mRefresh != null) {
            mRefresh.setEnabled(enable);
        }
    }
    /**
     * Connects the banner to Picasso: each path is an image URL string from updatePicUI, loaded
     * into the banner's ImageView.
     */
    public class PicassoImageLoader extends com.youth.banner.loader.ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            Picasso.with(context).load((String) path).into(imageView);
        }
    }
}
