/*
 * Shows a news article as HTML in a WebView, with previous and next buttons that step through a
 * list passed in the intent. The article comes either from a server lookup by id or from content
 * and title extras. Either way, setContent wraps it in a page with a viewport tag, an optional
 * centered title, rewritten image paths and indented paragraphs, and loadDataWithBaseURL renders
 * it. currentPosition tracks the list index, and -1 blocks all list navigation.
 */
package com.evrevex.njsw.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.model.NewsInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends BaseActivity implements View.OnClickListener {
    private WebView mWebView;
    private ImageView iv_top;
    private ImageView iv_down;
    private ArrayList<NewsInfo> newsList;
    /**
     * Index into newsList of the shown article; -1 when no NEWS_INDEX extra was given or after an
     * article was loaded by id.
     */
    private int currentPosition;
    ArrayList contents;
    ArrayList titles;
    int infoSize;
    public static final String NEWS_LIST = "news_list";
    public static final String NEWS_INDEX = "news_index";
    public static final String NEWS_URL = "news_url";
    public static final String NEWS_ID = "news_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        initView();
    }

    private void initView() {
        setTitleBarColor(findViewById(R.id.common_title_parent));
        ((TextView) findViewById(R.id.common_title_tv_title)).setText(R.string.title_news);
        ViewStub viewStub = (ViewStub) findViewById(R.id.common_title_view_stub_back);
        viewStub.inflate();
        findViewById(R.id.common_title_iv_back).setOnClickListener(this);

        iv_top = (ImageView) findViewById(R.id.iv_top);
        iv_down = (ImageView) findViewById(R.id.iv_down);
        iv_top.setOnClickListener(this);
        iv_down.setOnClickListener(this);

        mWebView = (WebView) findViewById(R.id.activity_cbh_main_newsinfo_web);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        // Without a list both arrows are hidden; with a list but no index they stay visible but
        // only show boundary toasts.
        newsList = getIntent().getParcelableArrayListExtra(NEWS_LIST);
        if (newsList == null) {
            iv_top.setVisibility(View.GONE);
            iv_down.setVisibility(View.GONE);
        }
        currentPosition = getIntent().getIntExtra(NEWS_INDEX, -1);
        // An id takes priority over the content and title extras.
        if (getIntent().hasExtra(NEWS_ID))
            getNewsById(getIntent().getStringExtra(NEWS_ID));
        else
            setData(getIntent().getStringExtra("content"),getIntent().getStringExtra("title"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_iv_back:
                finish();
                break;

            case R.id.iv_down:
                // Advances only when a list exists, the index is not the last one and the next
                // entry is non-null; the index moves only after the new page is set. With a list
                // of 3 and position 2, it stays at 2 and toasts.
                if (currentPosition == -1)
                    Toast.makeText(this, "当前是最后一条", Toast.LENGTH_SHORT ).show();
                else if (newsList != null && newsList.size() > 0 && currentPosition != newsList.size() - 1) {
                    if (newsList.get(currentPosition + 1) != null){
                        setData(newsList.get(currentPosition + 1).getContent(),newsList.get(currentPosition + 1).getTitle());
                        currentPosition++;
                    }
                    else
                        Toast.makeText(this, "当前是最后一条", Toast.LENGTH_SHORT ).show();

                } else
                    Toast.makeText(this, "当前是最后一条", Toast.LENGTH_SHORT ).show();
                break;

            case R.id.iv_top:
                // Mirror of the forward case: it moves back only from an index above 0 with a
                // non-null previous entry.
                if (currentPosition == -1)
                    Toast.makeText(this, "当前是第一条", Toast.LENGTH_SHORT ).show();
                else if (newsList != null && newsList.size() > 0 && currentPosition != 0) {
                    if (newsList.get(currentPosition - 1) != null){
                        setData(newsList.get(currentPosition - 1).getContent(),newsList.get(currentPosition - 1).getTitle());
                        currentPosition--;
                    }
                    else
                        Toast.makeText(this, "当前是第一条", Toast.LENGTH_SHORT ).show();

                } else
                    Toast.makeText(this, "当前是第一条", Toast.LENGTH_SHORT ).show();
                break;
        }
    }

    private void getNewsById(String id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        // Posts to news/getinfo with the id; start and error callbacks are empty, so a failed
        // lookup shows nothing.
        new CPHttp("news", "getinfo", params).setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errMsg, String code) {

            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    if (json != null && json.getString("code").equals("100")) {
                        JSONObject object = json.getJSONObject("data");
                        if (!TextUtils.isEmpty(object.getString("content"))) {
                            // An article loaded by id stands alone, so navigation is reset and the
                            // arrows hidden.
                            currentPosition = -1;
                            iv_top.setVisibility(View.GONE);
                            iv_down.setVisibility(View.GONE);
                            setData(object.getString("content"), object.getString("title"));
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).doPostRequest();
    }

    private void setData(String url) {
        // An empty title makes setContent add no heading, the same as null.
        setData(url, "");
    }

    private void setData(String url, String title) {
        // Base URL is empty; the built string is rendered as UTF-8 text/html.
        mWebView.loadDataWithBaseURL("", setContent(url, title), "text/html", "UTF-8", null);
    }

    private String setContent(String url) {
        return setContent(url, "");
    }

    private String setContent(String url, String title) {
        String strTitle = "";
        // The centered heading block is added only for a non-null, non-empty title.
        if (title != null && !title.equals("")) {
            String str1 = "<p style=\"text-align:center;\">\n" +
                    "\t<span style=\"line-height:2;font-size:16px;font-family:SimSun;\"><strong><span style=\"font-size:18px;font-family:'Microsoft YaHei';\">";
            String str2 = "</span></strong><strong><span style=\"font-size:18px;font-family:'Microsoft YaHei';\"></span></strong><br>";
            strTitle = str1 + title + str2;
        }
        // Every occurrence of the relative image path prefix is rewritten to an absolute address
        // on the image host.
        url = url.replace("/upload/image", "http://www.news-images.example/upload/image");
        // Each bare "<p>" gets four non-breaking spaces as an indent. "<pre>" becomes "<p>" only
        // afterwards, so converted pre tags are not indented; tags with attributes, such as the
        // title's, are not matched.
        return ("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width," +
                "initial-scale=1,maximum-scale=1,user-scalable=0\"></head><body>" + strTitle + url + "</body></html>").replace("<p>", "<p>&nbsp;&nbsp;&nbsp;&nbsp;").replace("<pre>","<p>");
    }
}
