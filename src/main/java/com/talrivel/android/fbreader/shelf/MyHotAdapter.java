/*
 * Fills hot_info_item rows from a list of NewsInfo items, reusing row views through a holder kept
 * in each view's tag and loading each picture with Picasso behind a placeholder.
 */
package com.talrivel.android.fbreader.shelf;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.model.NewsInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MyHotAdapter extends BaseAdapter {
	/**
	 * The caller's list is kept by reference, so getCount and getView read its current contents.
	 */
	ArrayList<NewsInfo> infoList;

	Context mContext;

	public MyHotAdapter(Context context, ArrayList<NewsInfo> data) {
		mContext = context;
		infoList = data;
	}

	@Override
	public int getCount() {
		return infoList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHoder hoder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.hot_info_item, null);

			hoder = new ViewHoder();
			hoder.tv_title = (TextView) convertView.findViewById(R.id.tv_hot_info_item_title); //标题
			hoder.tv_time = (TextView) convertView.findViewById(R.id.tv_hot_info_item_time);
			hoder.tv_type = (TextView) convertView.findViewById(R.id.tv_hot_info_item_type);
			hoder.iv_item = (ImageView) convertView.findViewById(R.id.iv_hot_info_item);

			// The holder in the tag lets a recycled row skip the findViewById calls.
			convertView.setTag(hoder);
		} else {
			hoder = (ViewHoder) convertView.getTag();
		}
		NewsInfo newsInfo = infoList.get(position);
		// String concatenation shows a null title or time as "null".
		hoder.tv_title.setText("" + newsInfo.getTitle());
		hoder.tv_time.setText("" + newsInfo.getTime());
		// An empty type, or the literal text "null", shows as blank spaces instead.
		if (TextUtils.isEmpty(newsInfo.getType()) || "null".equals(newsInfo.getType())) {
			hoder.tv_type.setText("  ");
		} else {
			hoder.tv_type.setText(newsInfo.getType());
		}
		String url = newsInfo.getPic();
		// Relative picture paths are prefixed with the site host
		if (TextUtils.isEmpty(url)) {
			// An empty address becomes null, so Picasso shows only the placeholder.
			url = null;
		} else if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://www.news-site.example" + url;
			// The prefixed address is written back to the item, so the next bind finds it already
			// absolute.
			newsInfo.setPic(url);
		}
		Picasso.with(mContext).load(url).placeholder(R.drawable.load_normal_3_4).into(hoder.iv_item);
		return convertView;
	}

	/**
	 * Holds one row's views, found once when the row is first inflated.
	 */
	class ViewHoder {
		TextView tv_title;
		TextView tv_time;
		TextView tv_type;
		ImageView iv_item;

	}
}
