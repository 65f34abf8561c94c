/*
 * Shows each type group as a row with its title and a flow of selectable tags for the group's
 * children. Picking a tag stores its option value in tempstr, reports the value and key to
 * SelectTypeActivity.update, and rebuilds all rows. During the rebuild, setSelected marks every
 * tag whose option value equals tempstr.
 */
package com.evrevex.njsw.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.SelectTypeActivity;
import com.evrevex.njsw.adapter.base.RecyclerAdapter;
import com.evrevex.njsw.adapter.base.RecyclerViewHolder;
import com.evrevex.njsw.model.TypeBean;
import com.zhy.autolayout.utils.AutoUtils;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *
 *
 * 菜农申请->申请类型
 */

public class SelectTypeTagAdapter extends RecyclerAdapter<TypeBean.ChildrenBean> {
    /**
     * A single selection shared by every row, so after the rebuild a tag in any group with the
     * same option value also shows as selected.
     */
    String tempstr;


    SelectTypeActivity context;
    public SelectTypeTagAdapter(SelectTypeActivity context, int layoutId, List<TypeBean.ChildrenBean> datas) {
        super(context, layoutId, datas);
        this.context=context;
    }

    @Override
    public void convert(RecyclerViewHolder helper, final TypeBean.ChildrenBean item) {
        final TagFlowLayout tagFlowLayout = (TagFlowLayout) helper.getConvertView().findViewById(R.id.item_tag_test);
        tagFlowLayout.setAdapter(new TagAdapter<TypeBean.ChildrenBean>(item.getChildren()) {
            @Override
            public View getView(FlowLayout parent, int position, TypeBean.ChildrenBean dataBean) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TextView tv = (TextView) mInflater.inflate(R.layout.tv, tagFlowLayout, false);
                tv.setText(dataBean.getOptValue());
                AutoUtils.auto(tv);
                return tv;
            }
            @Override
            public boolean setSelected(int position, TypeBean.ChildrenBean child) {
               // A null or empty tempstr means no tag is preselected.
               if( tempstr!=null&&!tempstr.equals(""))
               {
                   Log.d("TestTagAdapter", "setSelected: >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+child+"&"+tempstr);
                   return (child.getOptValue().equals(tempstr));

               }
                return false;
            }

        });

        tagFlowLayout.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
            @Override
            public void onSelected(Set<Integer> selectPosSet) {
                Iterator<Integer> it = selectPosSet.iterator();
                // Each position in the set is reported in turn, so tempstr ends up holding the
                // last one iterated.
                while (it.hasNext()) {
                    int i=(int)it.next();
                    tempstr=((TypeBean.ChildrenBean) item.getChildren().get(i)).getOptValue();
                    context.update(tempstr,((TypeBean.ChildrenBean) item.getChildren().get(i)).getOptKey());
                }
                // An empty set (everything deselected) reports nothing and leaves tempstr
                // unchanged, so the rebuild selects the previous tag again.
                notifyDataSetChanged();
            }
        });
        helper.setText(R.id.item_tag_title,item.getOptValue());

    }


}
