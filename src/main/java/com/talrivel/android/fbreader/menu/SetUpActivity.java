/*
 * Builds the settings screen from two SetUpItemView rows: one for eye protection and one for the
 * rest reminder. The eye-protection row starts ProtectionEyeSetting for a result. On return, it
 * rereads ProtectionEyeManage's IsProtectionEye flag to refresh its hint. The reminder row opens a
 * bottom dialog whose single-column grid lists 45, 90 and 120 minutes plus off, and a pick writes
 * remindOption and the row's hint together. The dialog and its adapter are built on the first open
 * and reused, with the list refilled before every show.
 */
package com.talrivel.android.fbreader.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.evrevex.njsw.R;
import com.evrevex.njsw.activity.SplashActivity;
import com.talrivel.android.fbreader.protectioneye.ProtectionEyeManage;
import com.talrivel.android.fbreader.protectioneye.ProtectionEyeSetting;
import com.talrivel.zlibrary.core.options.ZLIntegerOption;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 此类是设置界面的具体实现
 */
public class SetUpActivity extends Activity {

	/**
	 * Used both as the request code when starting ProtectionEyeSetting and as the result code that
	 * onActivityResult reacts to; it is a mutable static, so changing it changes both.
	 */
	public static int HUYAN = 1;
	
	// 护眼模式选项
	private SetUpItemView huyanmoshi;
	// 休息提醒选项
	private SetUpItemView xiuxitixing;

	// 记录休息提醒的值
	private ZLIntegerOption remindOption = new ZLIntegerOption("Options",
			"remindOption", 45);

	// 休息提醒的时间选择dialog以及相关参数
	private AlertDialog myDialog;
	/**
	 * Both are created only on the first showMyDialog call; the list is cleared and refilled on
	 * every call, and sa renders its name and imageid keys into the item layout.
	 */
	private SimpleAdapter sa;
	private ArrayList<HashMap<String, Object>> list;

	/**
	 * 主体入口方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		init();
	}

	/**
	 * 从护眼模式设置界面返回时调用的方法
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 等于护眼模式的返回值
		if (resultCode == HUYAN) {
			// 如果当前护眼模式已经生效
			if (ProtectionEyeManage.Instance().IsProtectionEye
					.getValue()) {
				// requestCode is not checked, so any child returning this result code triggers the
				// refresh.
				huyanmoshi.setTishi("开启");
			} else {
				huyanmoshi.setTishi("关闭");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 初始化所有的控件
	 */
	private void init() {
		ImageView back = (ImageView) findViewById(R.id.activity_setup_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 注册控件开启护眼模式
		huyanmoshi = (SetUpItemView) findViewById(R.id.activity_setup_huyanmoshi);
		huyanmoshi.setIcon(R.drawable.huyanmoshi);
		huyanmoshi.setMessage("开启护眼模式");
		huyanmoshi.setViewStyle(SetUpItemView.ViewStyle.TEXT);

		// 得到当前护眼模式的状态
		if (ProtectionEyeManage.Instance().IsProtectionEye
				.getValue()) {
			huyanmoshi.setTishi("开启");
		} else {
			huyanmoshi.setTishi("关闭");
		}

		// 处理事件
		huyanmoshi.setOnClickListener(new SetUpItemView.ItemOnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SetUpActivity.this,
						ProtectionEyeSetting.class);
				// Started for a result so that onActivityResult can refresh this row's hint
				// afterwards.
				SetUpActivity.this.startActivityForResult(intent,
						HUYAN);
			}
		});

		// 处理休息提醒
		xiuxitixing = (SetUpItemView) findViewById(R.id.activity_setup_xiuxitixing);
		xiuxitixing.setIcon(R.drawable.xiuxitixing);
		xiuxitixing.setMessage("休息提醒");
		xiuxitixing.setViewStyle(SetUpItemView.ViewStyle.TEXT);
		// Negative stored values mean off, so a stored -5 shows "关闭" and 90 shows "90分钟"; with
		// nothing stored, the default 45 applies.
		xiuxitixing.setTishi(remindOption.getValue() < 0 ? "关闭" : remindOption.getValue() + "分钟");

		// 处理事件
		xiuxitixing.setOnClickListener(new SetUpItemView.ItemOnClickListener() {

			@Override
			public void onClick(View v) {
				showMyDialog();
			}

		});
	}

	/**
	 * 具体显示我的dialog
	 */
	private void showMyDialog() {
		// The order of these labels fixes the row positions used both by the click handling and by
		// the checkmark index computed below.
		final String[] name = { "    45分钟", "    90分钟", "    120分钟", "    关闭" };
		if (myDialog == null) {
			myDialog = new AlertDialog.Builder(this).create();
			// 显示dialog
			myDialog.show();
			// 转为window，为了给dialog内容赋值
			Window window = myDialog.getWindow();
			window.setContentView(R.layout.selection_share);
			// 得到dialog的布局参数
			WindowManager.LayoutParams lp = window.getAttributes();
			// 设置dialog的位置
			window.setGravity(Gravity.BOTTOM);
			// 设置dialog的宽度
			lp.width = SplashActivity.SCREEN_WIDTH;
			// Applies the bottom gravity together with the width taken from
			// SplashActivity.SCREEN_WIDTH.
			window.setAttributes(lp);
			// 消失监听
			myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			// 获取GridView控件
			GridView grid = (GridView) window
					.findViewById(R.id.selection_share_grid);
			grid.setNumColumns(1);

			// 请求适配
			list = new ArrayList<HashMap<String, Object>>();
			sa = new SimpleAdapter(this, list,
					R.layout.xiuxitixing_dialog_item, new String[] { "name",
							"imageid" }, new int[] {
							R.id.xiuxitixing_dialog_item_text,
							R.id.xiuxitixing_dialog_item_icon });
			// 设置适配器
			grid.setAdapter(sa);
			// 处理事件
			// 设置点击事件的监听
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Each label maps to a stored value of 45, 90, 120, or -5 for off, and the row
					// hint is updated at once, without the leading spaces.
					if (name[position] == "    45分钟") {
						remindOption.setValue(45);
						xiuxitixing.setTishi("45分钟");
					} else if (name[position] == "    90分钟") {
						remindOption.setValue(90);
						xiuxitixing.setTishi("90分钟");
					} else if (name[position] == "    120分钟") {
						remindOption.setValue(120);
						xiuxitixing.setTishi("120分钟");
					} else if (name[position] == "    关闭") {
						remindOption.setValue(-5);
						xiuxitixing.setTishi("关闭");
					}
					// Dismissing keeps the dialog object, so the next open reuses it instead of
					// building a new one.
					myDialog.dismiss();
				}
			});
		}
		// 每次显示需重新设置其内容
		list.clear();
		// 当前选中项的位置
		int temp = 0;
		// 得到当前休息提醒的值
		int time = remindOption.getValue();
		// 根据状态显示数据源
		if (time == 45) {
			// temp is the row that gets the selection icon; a stored value matching none of the
			// cases, such as 60, leaves temp at 0, so the 45-minute row is marked.
			temp = 0;
		} else if (time == 90) {
			temp = 1;
		} else if (time == 120) {
			temp = 2;
		} else if (time < 0) {
			// Any negative value, such as the -5 written for off, selects the last row.
			temp = 3;
		}
		// 填充数据源
		for (int i = 0, size = name.length; i < size; i++) {
			HashMap<String, Object> h = new HashMap<String, Object>();
			h.put("name", name[i]);
			if (temp == i) {
				h.put("imageid", R.drawable.download_book_menu_select);
			} else {
				// An imageid of 0 gives no picture, so only the selected row shows the icon.
				h.put("imageid", 0);
			}
			list.add(h);
		}
		// 刷新列表
		sa.notifyDataSetChanged();
		// Shown after the data is refreshed so the checkmark matches the current stored value.
		myDialog.show();
	}
}
