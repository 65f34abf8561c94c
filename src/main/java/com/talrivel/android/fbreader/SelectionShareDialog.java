/*
 * Bottom dialog offering a grid of share targets for a selected passage. The constructor builds
 * and lays out the dialog once and leaves it hidden; show stores the passage, its start and end
 * positions and the book id, then reopens it. Tapping a target launches SelectionShareContent with
 * those values as extras, using the WEIBO, WEIXIN or PENGYOUQUAN value as its tag.
 */
package com.talrivel.android.fbreader;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.SplashActivity;
import com.talrivel.zlibrary.text.view.ZLTextPosition;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectionShareDialog {
	/**
	 * These values are the tag codes SelectionShareContent reads: 0 Weibo, 1 WeChat chat, 2 WeChat
	 * timeline; SMS is handled here instead.
	 */
	public final static int WEIBO = 0;
	public final static int WEIXIN = 1;
	public final static int PENGYOUQUAN = 2;
	public final static int SMS = 3;
	
	private final String STR_WEIXIN = "微信";
	private final String STR_WEIBO = "微博";
	private final String STR_PENGYOUQUANN = "朋友圈";
	private final String STR_SMS = "短信";
	private Oauth2AccessToken mAccessToken;
	private int shareWay;

	FBReader myActivity;

	AlertDialog myDialog;
	private ZLTextPosition star = null;
	private ZLTextPosition end = null;
	private long id = -1;
	String content = "";
	
	public SelectionShareDialog(FBReader activity) {
		myActivity = activity;
		init();
	}

	private void initShare() {
		
		
	}

	private void init() {
		// The dialog is shown once so its window exists and takes the custom layout. It is
		// dismissed at the end of init, so it only appears when show is called.
		myDialog = new AlertDialog.Builder(myActivity).create();
		myDialog.show();
		Window window = myDialog.getWindow();
		window.setContentView(R.layout.selection_share);
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.BOTTOM);
		lp.width = SplashActivity.SCREEN_WIDTH;
		window.setAttributes(lp);


		
		GridView grid = (GridView) window
				.findViewById(R.id.selection_share_grid);

		LinearLayout.LayoutParams rllp = (LinearLayout.LayoutParams) grid.getLayoutParams();
		// The grid takes three fifths of the dialog width; for example, 1080 px gives 648 px.
		rllp.width = (int) (SplashActivity.SCREEN_WIDTH * 3.0 / 5.0);
		grid.setLayoutParams(rllp);

		// imageID and name are parallel arrays: entry i of each becomes item i of the grid, in
		// this order.
		int[] imageID = new int[] { R.drawable.icon_wxlogo,
				R.drawable.icon_moments, 
				R.drawable.icon_wblogo
				};
		final String[] name = new String[] { STR_WEIXIN, STR_PENGYOUQUANN,
				STR_WEIBO
				};

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int length = name.length;
		for (int i = 0; i < length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", name[i]);
			item.put("imageid", imageID[i]);
			list.add(item);
		}

		MyAdapter adapter = new MyAdapter(list);
		grid.setAdapter(adapter);

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// Labels are compared by reference against the same constants that filled name, so
				// each tap maps to one target.
				if (name[position]==STR_WEIBO) {
					
					initShare();
					
					shareWay = WEIBO;
				} else if (name[position]==STR_WEIXIN) {
					shareWay = WEIXIN;
				} else if (name[position]==STR_PENGYOUQUANN) {
					shareWay = PENGYOUQUAN;
				} else if (name[position]==STR_SMS) {
					shareSMS();
					myDialog.dismiss();
					return;
				}
				// Extras must match the keys SelectionShareContent reads, and the positions are
				// read back there with getSerializableExtra. content, star, end and id are the
				// values from the latest show call.
				Intent intent = new Intent(); 
				intent.setClass(myActivity, SelectionShareContent.class); 
				intent.putExtra("tag", shareWay);
				//分享的内容
				intent.putExtra("original", content);
				//笔记数据库需要的数据
				intent.putExtra("star", star);
				intent.putExtra("end", end);
				intent.putExtra("bookid", id);

				myActivity.startActivity(intent); 
				myDialog.dismiss();
			}
		});
		myDialog.dismiss();
	}

	private void shareSMS() {
		Uri smsToUri = Uri.parse("smsto:");
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
		// The passage, wrapped in # marks, becomes the message body for the messaging app.
		sendIntent.putExtra("sms_body", "#" + content + "#");
		sendIntent.setType("vnd.android-dir/mms-sms");
		myActivity.startActivity(sendIntent);
	}
	
	/**
	 * Fields are set before the dialog opens because the click handler reads them only when a
	 * target is tapped.
	 */
	public void show(String content, ZLTextPosition star, ZLTextPosition end, long id) {
		this.content = content;
		this.star = star;
		this.end = end;
		this.id = id;
		myDialog.show();
	}
	
	class MyAdapter extends BaseAdapter {

		ArrayList<HashMap<String, Object>> list = null;
		/**
		 * Screen density scales the 64 dp icon size to pixels; for example, density 3 gives 192
		 * px.
		 */
		float scale = 0;
		public MyAdapter(ArrayList<HashMap<String, Object>> list) {
			this.list = list;
			scale = myActivity.getResources().getDisplayMetrics().density;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= list.size()) {
				return null;
			}

			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is used as given and only a missing one is inflated; the icon size,
			// image and label are set on either.
			if (convertView != null) {
				// 直接复用
			} else {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.selection_share_item, parent, false);
			}

			ImageView iv = (ImageView) convertView
					.findViewById(R.id.selection_share_item_imageview);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
			lp.width = (int) (64.0f * scale);
			lp.height = (int) (64.0f * scale);
			iv.setLayoutParams(lp);

			iv.setImageResource((Integer) list.get(position).get("imageid"));

			TextView tv = (TextView) convertView
					.findViewById(R.id.selection_share_item_text);
			tv.setText((String) list.get(position).get("name"));

			return convertView;
		}
	}

}
