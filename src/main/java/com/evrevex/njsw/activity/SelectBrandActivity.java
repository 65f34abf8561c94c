/*
 * Shows a server-supplied list of agricultural brands as tappable tags, lets the user pick at most
 * one, and hands the pick back to the calling screen. initView posts the list request, and its
 * success callback parses the JSON into BrandBean, fills datas, and wires up both the adapter and
 * the selection listener. The listener keeps brandId, brandKey and brandName in step with the
 * chosen tag, and the cancel handler packs those three fields into the result Intent.
 */
package com.evrevex.njsw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evrevex.njsw.R;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.model.BrandBean;
import com.google.gson.Gson;
import com.zhy.autolayout.utils.AutoUtils;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SelectBrandActivity extends BaseActivity {


    @BindView(R.id.search_iv_back)
    ImageView searchIvBack;
    @BindView(R.id.tv_search_cancel)
    TextView tvSearchCancel;
    @BindView(R.id.id_flowlayout)
    TagFlowLayout idFlowlayout;
    /**
     * ButterKnife does not bind this view; initView looks it up after setContentView, so it is
     * null until then.
     */
    TextView idTvSelected;

    /**
     * Empty until the brand list arrives, then replaced by the parsed response data.
     */
    List<BrandBean.DataBean> datas = new ArrayList<>();
    String brandKey;
    String brandName;
    /**
     * Stays 0 until a tag is chosen and goes back to 0 on deselection; the result carries it
     * unchanged.
     */
    int brandId;
    SelectTagAdpter adpter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_brand);
        // Binding must follow setContentView so the annotated views can be found in the inflated
        // layout.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {

        setStatusBarColor(findViewById(R.id.view_search1), R.color.orange);
        idTvSelected = (TextView) findViewById(R.id.id_tv_selected);
        // Allows only one chosen tag at a time, so the selection set below normally holds a single
        // index.
        idFlowlayout.setMaxSelectCount(1);

        HashMap<String, String> param = new HashMap<>();

        // The request is sent with an empty parameter map; all on-screen data comes from the
        // success callback.
        new CPHttp("ag", "getagriculturalbrandlist", param).setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errMsg, String errorCode) {
                Toast.makeText(SelectBrandActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject json) {

                Gson gson = new Gson();

                BrandBean bean = gson.fromJson(json.toString(), BrandBean.class);
                // Set before the adapter and listener are created, so a selected position indexes
                // the same list the tags were drawn from.
                datas = bean.getData();

                adpter = new SelectTagAdpter(datas);
                idFlowlayout.setAdapter(adpter);

                idFlowlayout.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
                    @Override
                    public void onSelected(Set<Integer> selectPosSet) {

                            // If the set is empty because the tag was deselected, the branch
                            // below clears the fields and the last pick.
                            for(Iterator it = selectPosSet.iterator(); it.hasNext();){
                                // Each pass overwrites the chosen fields, so if the set held
                                // several indexes the last one iterated would win. For example,
                                // tapping the third tag gives the set {2}, and datas.get(2)
                                // supplies the shown text, id, key and name.
                                int item = (int) it.next();
                                idTvSelected.setVisibility(View.VISIBLE);
                                BrandBean.DataBean s = datas.get(item);
                                idTvSelected.setText(s.getOptValue());
                                brandId = s.getId();
                                brandKey = s.getOptKey();
                                brandName = s.getOptValue();
                            }


                        if(selectPosSet.size() == 0){
                            idTvSelected.setText("");
                            brandId = 0;
                            brandKey = null;
                            brandName = null;
                        }
                    }
                });

                Log.d("SelectTypeActivity", "onSuccess: >>>>>>>>>>>>" + json.toString());
            }
        }).doPostRequest();



    }
    private class SelectTagAdpter extends TagAdapter<BrandBean.DataBean>{


        public SelectTagAdpter(List<BrandBean.DataBean> datas) {
            super(datas);
        }

        @Override
        public View getView(FlowLayout parent, int position, BrandBean.DataBean s) {

            // Inflated with the flow layout as parent but not attached, so the layout params apply
            // while TagFlowLayout adds the view itself.
            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tv, idFlowlayout, false);
            tv.setText(s.getOptValue());
            AutoUtils.auto(tv);
            return tv;
        }
    }


    @OnClick({R.id.search_iv_back, R.id.tv_search_cancel})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            // The result holds whatever was picked last; with no pick, id is 0 and key and name
            // are null.
            case R.id.tv_search_cancel:
                Intent it = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("id", brandId);
                bundle.putString("key", brandKey);
                bundle.putString("name", brandName);
                it.putExtra("data", bundle);
                setResult(RESULT_OK, it);
                // setResult runs first, so the result is in place when onBackPressed finishes the
                // screen.
                onBackPressed();
                break;
            case R.id.search_iv_back:
                // Leaves without calling setResult, so the caller gets no brand data from this
                // path.
                onBackPressed();
                break;
        }
    }
}
