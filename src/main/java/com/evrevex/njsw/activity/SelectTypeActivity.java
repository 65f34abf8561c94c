/*
 * Fetches the agricultural type list for option group 1, shows it in a RecyclerView through
 * SelectTypeTagAdapter, and returns the chosen type to the caller. The choice lives in
 * idTvSelected: update writes the visible name and stores the key as the view's tag, and the
 * cancel handler reads both back into the result Intent. update is public and is not called within
 * this class.
 */
package com.evrevex.njsw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evrevex.njsw.R;
import com.evrevex.njsw.adapter.SelectTypeTagAdapter;
import com.evrevex.njsw.adapter.base.XRecyclerViewHelper;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.model.TypeBean;
import com.google.gson.Gson;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.HashMap;

import org.json.JSONObject;

public class SelectTypeActivity extends BaseActivity {


    @BindView(R.id.search_iv_back)
    ImageView searchIvBack;
    @BindView(R.id.tv_search_cancel)
    TextView tvSearchCancel;
    @BindView(R.id.id_flowlayout_selected)
    TagFlowLayout idFlowlayoutSelected;
    @BindView(R.id.search_ll_selected)
    FrameLayout searchLlSelected;
    @BindView(R.id.lv_test)
    RecyclerView lvTest;
    @BindView(R.id.id_tv_selected)
    TextView idTvSelected;


    private EditText tv_search;
    private String[] mVals = new String[]
            {"Hello", "Android", "Weclome Hi ", "Button", "TextView", "Hello",
                    "Android", "Weclome", "Button ImageView", "TextView", "Helloworld", "Android",
                    "Weclome Hello", "Button Text", "TextView"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_type);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {

        setStatusBarColor(findViewById(R.id.view_search1), R.color.orange);
        HashMap param = new HashMap<>();
        param.put("optGroup", 1);
        new CPHttp("ag", "getagriculturaltypelist", param).setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errMsg, String errorCode) {
                Toast.makeText(SelectTypeActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject json) {
                Gson gson = new Gson();

                TypeBean bean = gson.fromJson(json.toString(), TypeBean.class);
                // The RecyclerView gets its layout manager only when data arrives, just before the
                // adapter is set.
                XRecyclerViewHelper.init().setLinearLayout(SelectTypeActivity.this, lvTest, 5);
                // The activity serves as the adapter's context, along with the row layout and the
                // parsed type list.
                SelectTypeTagAdapter adapter = new SelectTypeTagAdapter(SelectTypeActivity.this, R.layout.list_item_select_type, bean.getData());
                lvTest.setAdapter(adapter);

                Log.d("SelectTypeActivity", "onSuccess: >>>>>>>>>>>>" + json.toString());
            }
        }).doPostRequest();
    }

    @OnClick({R.id.search_iv_back, R.id.tv_search_cancel})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_search_cancel:
                Intent it = new Intent();
                Bundle bundle = new Bundle();
                // the tag is only set once a type has been picked
                Object tag = idTvSelected.getTag();
                bundle.putString("key", tag == null ? null : tag.toString());
                // The name is the view's current text, which update sets once a type is picked;
                // before that it is whatever text the view already held.
                bundle.putString("name", idTvSelected.getText().toString());
                it.putExtra("data", bundle);
                setResult(RESULT_OK, it);
                // After the switch, onBackPressed runs for both buttons, so either one leaves the
                // screen, but only cancel sets a result.
                break;
            default:
                break;
        }
        onBackPressed();
    }

    /**
     * Shows the selected label and keeps typeKey as the view tag; because the tag is a String, the
     * cancel handler's toString returns it unchanged. A later call replaces both.
     */
    public void update(String s, String typeKey) {
        idTvSelected.setVisibility(View.VISIBLE);
        idTvSelected.setText(s);
        idTvSelected.setTag(typeKey);
    }
}
