/*
 * Lists the current user's application orders in a pull-to-refresh list. onCreate binds the views
 * and builds the title bar with a back arrow. It then starts a load and attaches an adapter that
 * shares the data list. Each refresh posts the user id to the remote list action. On success the
 * JSON is parsed with Gson, the shared list is refilled in place and the adapter is told to
 * redraw. The error panel shows when the request fails or returns no items.
 */
package com.evrevex.njsw.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evrevex.njsw.R;
import com.evrevex.njsw.adapter.ApplyOrderAdapter;
import com.evrevex.njsw.adapter.base.XRecyclerViewHelper;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.model.ApplyOrderBean;
import com.talrivel.android.fbreader.login.User;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ApplyOrderActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    /**
     * Not bound by ButterKnife; it is looked up by hand in onCreate from the shared title bar
     * layout.
     */
    TextView tvTitle;
    @BindView(R.id.rl_error)
    RelativeLayout rlError;
    @BindView(R.id.textView)
    TextView textView;

    /**
     * The adapter holds this same list, so it must be refilled with clear/addAll rather than
     * reassigned, or the adapter would keep showing the old list.
     */
    List<ApplyOrderBean.DataBean> data = new ArrayList<>();
    ApplyOrderAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_order);
        ButterKnife.bind(this);

        setTitleBarColor(findViewById(R.id.common_title_parent));
        tvTitle = (TextView) findViewById(R.id.common_title_tv_title);
        tvTitle.setText("我的申请订单");

        ViewStub backView = (ViewStub) findViewById(R.id.common_title_view_stub_back);
        backView.inflate();
        ImageView iv = (ImageView) findViewById(R.id.common_title_iv_back);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplyOrderActivity.this.onBackPressed();
            }
        });

        refreshLayout.setOnRefreshListener(this);

        XRecyclerViewHelper.init().setLinearLayout(this,recyclerView,5);

        // The first load is started directly; later loads come from the swipe gesture, which calls
        // the same method.
        onRefresh();

        adapter = new ApplyOrderAdapter(this, R.layout.list_item_apply_order, data);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {

        HashMap<String, String> map = new HashMap<>();
        map.put("userId", User.getInstance().getUser_id());

        // The map is posted to this list action, and the result comes back only through the
        // listener set below.
        CPHttp cpHttp = new CPHttp("ag", "getAgriculturalApplyList", map);
        cpHttp.setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errMsg, String errorCode) {
                // The spinner is stopped on both the error and success paths, so a failed request
                // does not leave it spinning.
                refreshLayout.setRefreshing(false);
                rlError.setVisibility(View.VISIBLE);
                textView.setText("请求出错了！");
            }

            @Override
            public void onSuccess(JSONObject json) {
                refreshLayout.setRefreshing(false);
                Log.d("ApplyOrderActivity", "onSuccess: >>>>>>>>>>" + json.toString());

                Gson gson = new Gson();
                ApplyOrderBean bean = gson.fromJson(json.toString(), ApplyOrderBean.class);
                // An empty result reuses the error panel as an empty-state view; its text is only
                // set in onError, so it keeps whatever it last held.
                if (bean.getData().size() == 0) {
                    rlError.setVisibility(View.VISIBLE);
                } else {
                    rlError.setVisibility(View.GONE);
                }
                // The list is cleared before adding, so a refresh replaces the items instead of
                // appending duplicates.
                data.clear();
                data.addAll(bean.getData());
                adapter.notifyDataSetChanged();
            }
        });
        cpHttp.doPostRequest();
    }
}
