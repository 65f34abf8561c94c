/*
 * Wraps the inflated setup_item_view layout in a FrameLayout and exposes setters for its icon,
 * label, hint text and checkbox. Every constructor runs init, which inflates the content and makes
 * it fill the frame. Taps on that content are forwarded to the ItemOnClickListener stored by
 * setOnClickListener. setViewStyle chooses whether the hint or the checkbox is visible, and the
 * checkbox starts hidden.
 */
package com.talrivel.android.fbreader.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevex.njsw.R;

/**
 * 此类是设置中每一个菜单选项的view，里面包含图标，文字和选择框，动态设置哪个可见。
 */
public class SetUpItemView extends FrameLayout {

	private Context myContext;
	// view的图标
	private ImageView icon;
	// view的文字信息
	private TextView message;
	// view的提示信息
	private TextView tishi;
	// view的选择框
	private CheckBox cb;
	// view的点击监听事件
	private ItemOnClickListener myOnClickListener;
	
	public SetUpItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myContext = context;
		init();
	}

	public SetUpItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myContext = context;
		init();
	}

	public SetUpItemView(Context context) {
		super(context);
		myContext = context;
		init();
	}

	/**
	 * 初始化一些东西
	 */
	private void init() {
		// 设置填满父布局的layoutparams
		LayoutParams frameParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// Clears any existing child so the frame holds only the freshly inflated content.
		removeAllViews();
		View v = makeControllerView();
		// The listener field is read at click time, so a listener set after construction still
		// receives taps; with none set, taps are ignored.
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (myOnClickListener != null)
					myOnClickListener.onClick(v);
			}

		});
		addView(v, frameParams);
	}

	/**
	 * 使用RootView装载正文
	 * 
	 * @return 装载后的根view
	 */
	protected View makeControllerView() {
		// Inflated without a parent, so the layout's own root parameters are dropped and the
		// MATCH_PARENT params from init size it instead.
		View mRoot = ((LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.setup_item_view, null);

		initControllerView(mRoot);

		return mRoot;
	}

	/**
	 * 注册各个控件
	 * 
	 * @param view
	 */
	private void initControllerView(View view) {
		// 图标控件的寻找
		icon = (ImageView) view.findViewById(R.id.setup_item_view_icon);
		// 文字信息的注册
		message = (TextView) view.findViewById(R.id.setup_item_view_message);
		// 提示信息的注册
		tishi = (TextView) view.findViewById(R.id.setup_item_view_tishi);
		// 选择框的注册
		cb = (CheckBox) view.findViewById(R.id.setup_item_view_xuanzekuang);

		// 设置选择框不可见
		cb.setVisibility(View.INVISIBLE);
	}

	/**
	 * 设置图标
	 * 
	 * @param resId
	 */
	public void setIcon(int resId) {
		icon.setImageResource(resId);
	}

	/**
	 * 设置文字信息
	 * 
	 * @param m
	 */
	public void setMessage(String m) {
		message.setText(m);
	}

	/**
	 * 设置提示信息
	 * 
	 * @param s
	 */
	public void setTishi(String s) {
		tishi.setText(s);
	}

	/**
	 * 设置checkbox选中
	 * 
	 * @param isc
	 */
	public void setCheckBoxIsChecked(boolean isc) {
		// Changes only the checked state, not visibility; setViewStyle(CHECKBOX) is needed to show
		// the box.
		cb.setChecked(isc);
	}

	/**
	 * 设置哪个可见,或者不可见
	 * 
	 * @param vs
	 */
	public void setViewStyle(ViewStyle vs) {
		// Both views are hidden first, so switching style never leaves both visible; INVISIBLE
		// keeps their space in the layout.
		setInVisiable();
		if (vs == ViewStyle.TEXT) {
			tishi.setVisibility(View.VISIBLE);
		} else if (vs == ViewStyle.CHECKBOX) {
			cb.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置两个控件不可见
	 */
	private void setInVisiable() {
		// 设置两个控件不可见
		tishi.setVisibility(View.INVISIBLE);
		cb.setVisibility(View.INVISIBLE);
	}

	/**
	 * 设置自己的点击事件
	 * 
	 * @param myOnClickListener
	 */
	public void setOnClickListener(ItemOnClickListener myOnClickListener) {
		// An overload taking ItemOnClickListener, separate from View.setOnClickListener; the
		// settings rows register through this one.
		this.myOnClickListener = myOnClickListener;
	}
	
	/**
	 * 点击监听事件接口
	 */
	public interface ItemOnClickListener {
		public void onClick(View v);
	}
	
	public enum ViewStyle {
		TEXT, CHECKBOX
	}
}
