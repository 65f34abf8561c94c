/*
 * Binds each application record to a row of the application-record list, showing order number,
 * applicant, brand, category and phone, plus a label for the review state. The review state
 * decides whether the delete and edit buttons show. Delete asks for confirmation, then posts the
 * user id and record id to the server; on success it asks the hosting ApplyOrderActivity to
 * refresh. Edit and a tap on the row both open ApplyActivity for the same record id, each with a
 * different flag.
 */
package com.evrevex.njsw.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.ApplyActivity;
import com.evrevex.njsw.activity.ApplyOrderActivity;
import com.evrevex.njsw.adapter.base.RecyclerAdapter;
import com.evrevex.njsw.adapter.base.RecyclerViewHolder;
import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.model.ApplyOrderBean;
import com.talrivel.android.fbreader.login.User;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * 申请记录
 */

public class ApplyOrderAdapter extends RecyclerAdapter<ApplyOrderBean.DataBean> {
    /**
     * Host activity used after a successful delete. Only the Activity constructor sets it, so the
     * delete path needs that constructor.
     */
    ApplyOrderActivity activity;
    public ApplyOrderAdapter(Context context, int layoutId, List<ApplyOrderBean.DataBean> datas) {
        super(context, layoutId, datas);
    }
    /**
     * The cast means any Activity other than ApplyOrderActivity throws ClassCastException here.
     */
    public ApplyOrderAdapter(Activity context, int layoutId, List<ApplyOrderBean.DataBean> datas) {
        super(context, layoutId, datas);
        activity=(ApplyOrderActivity) context;
    }
    @Override
    public void convert(RecyclerViewHolder hepler, final ApplyOrderBean.DataBean applyOrderBean) {
        hepler.setText(R.id.tv_order_no,"订单号:"+applyOrderBean.getOrderNo());
        hepler.setText(R.id.tv_order_name,"申请人:"+applyOrderBean.getApplcateName());
        hepler.setText(R.id.tv_order_brand,"品  牌:"+applyOrderBean.getBrand());
        hepler.setText(R.id.tv_order_type,"分  类:"+applyOrderBean.getApplyTypeName());
        hepler.setText(R.id.tv_order_tel,"电  话:"+applyOrderBean.getContactPhone());
        // State 0 (under review) and state 2 (rejected) keep delete and edit visible. State 1
        // (approved) hides both, so an approved record can't be changed from the list.
        switch (applyOrderBean.getCheckState()) {
            case 0: hepler.setText(R.id.tv_order_stus,"审核中");
                hepler.setVisible(R.id.delete, true);
                hepler.setVisible(R.id.edit, true);
                break;
            case 1: hepler.setText(R.id.tv_order_stus,"已通过");
                hepler.setVisible(R.id.delete, false);
                hepler.setVisible(R.id.edit, false);
                break;
            case 2: hepler.setText(R.id.tv_order_stus,"未通过");
                hepler.setVisible(R.id.delete, true);
                hepler.setVisible(R.id.edit, true);
                break;
        }
        hepler.setOnClickListener(R.id.delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the confirm button is pressed; cancel only closes the
                // dialog.
                new AlertDialog.Builder(mContext).setTitle("是否删除")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The final applyOrderBean is captured, so the request targets the
                                // record bound when convert last ran for this holder.
                                HashMap map = new HashMap<>();
                                map.put("userId",User.getInstance().getUser_id());
                                map.put("id",applyOrderBean.getId());
                                new CPHttp(
                                        "ag",
                                        "deleteAgriculturalApply",
                                        map).setListener(new CPHttpResultListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onError(String errMsg, String errorCode) {
                                        // On failure the server message is shown and the list is
                                        // left as it is.
                                        Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess(JSONObject json) {
                                        // The adapter does not remove the record from its own
                                        // data. It calls the activity's onRefresh and then
                                        // redraws.
                                        activity.onRefresh();
                                        notifyDataSetChanged();
                                        Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
                                    }
                                }).doPostRequest();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });


        hepler.setOnClickListener(R.id.edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both intents pass the record id under "id"; this one adds isEdit=true.
                Intent it=new Intent(mContext, ApplyActivity.class);
                it.putExtra("isEdit",true);
                it.putExtra("id",applyOrderBean.getId());
                mContext.startActivity(it);
            }
        });

        hepler.setOnClickListener(R.id.rl_list_apply_order, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row sends isCheck=true instead of isEdit.
                Intent it=new Intent(mContext, ApplyActivity.class);
                it.putExtra("isCheck",true);
                it.putExtra("id",applyOrderBean.getId());
                mContext.startActivity(it);
            }
        });


    }
}
