/*
 * Turns a fetcher's state into list rows for an adapter view, adding status rows past the data: an
 * empty placeholder, an error message, or a loading row whose display calls fetch. Data rows get a
 * subclass view by type and reuse convertView only when its tag holds the same type; status rows
 * are built fresh each time. Change notifications reach observers registered here through
 * sendOnChanged.
 */
package com.talrivel.android.util;

import android.app.Activity;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractMyListAdapter<T> extends
		AbstractDataFetcher<T> implements MyListAdapter {
	private final static String LOG_TAG = "MyListAdapter";
	private final DataSetObservable observers = new DataSetObservable();
	protected final Activity context;
	//setTag时使用的视图类型键
	private static int viewTypeId;

	public static void setViewTypeId(int viewTypeId) {
		AbstractMyListAdapter.viewTypeId = viewTypeId;
	}
	protected AbstractMyListAdapter(Activity context) {
		this.context = context;
	}
	
	protected View getEmptyView(ViewGroup parent) {
		TextView v = new TextView(context);
		v.setText("没有数据");
		v.setMinHeight((int) SystemUtil.getSizePx(context, TypedValue.COMPLEX_UNIT_DIP, 64.0F));
		return v;
	}
	
	//通知观察者数据已改变
	protected final void sendOnChanged() {
		observers.notifyChanged();
	}
	

	protected final void sendOnInvalidated() {
		observers.notifyInvalidated();
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean hasStableIds() {
		return false;
	}

	public final int getCount() {
		// With itemCount 0 and an error this gives 2 rows, the empty view at 0 and the error at 1;
		// initially itemCount is 1 with no data, giving one loading row.
		return getItemCount() + (getItemCount() == 0 ? 1 : 0)
				+ (getLastThrowable() != null ? 1 : 0);
	}
	
	public final int getDataCount() {
		return getDatas().size();
	}

	public final Object getItem(int position) {
		Object o = null;//越界时返回null
		try {
			o = getDatas().get(position);
		} catch (IndexOutOfBoundsException e) {

		}
		return o;
	}

	/**
	 * Reported as never empty so the list always shows its placeholder or status row rather than a
	 * separate empty view.
	 */
	public final boolean isEmpty() {
		return false;
	}

	public final void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	public final void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}

	public final int getItemViewType(int position) {
		return 1;
	}

	public final int getViewTypeCount() {
		return 1;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		int dataCount = getDataCount();
		int itemCount = getItemCount();
		Throwable lastError = this.getLastThrowable();
		View retView;
		if (position >= dataCount) {
			if (itemCount == 0) {
				if (position == 0) {//空数据状态
					retView = getEmptyView(parent);
					retView.setTag(viewTypeId, "empty");
				} else {
					if (position == 1 && lastError != null) {//错误状态
						retView = getErrorViewFromThrowable(lastError, parent);
						retView.setTag(viewTypeId, "error");
					}
					else {//等待状态
						retView = getLoadingView(parent);
						retView.setTag(viewTypeId, "fetching");
						// fetch does nothing while a fetch is running, so repeated redraws of this
						// row start no extra threads.
						fetch();
					}
				}
			} else {
				// The error row sits right after the data, matching the extra row getCount adds
				// for lastError.
				if (position == dataCount && lastError != null) {
					retView = getErrorViewFromThrowable(lastError, parent);
					retView.setTag(viewTypeId, "error");
				} else {
					retView = getLoadingView(parent);
					retView.setTag(viewTypeId, "fetching");
					fetch();
				}
			}
		} else {
			T data = getDatas().get(position);
			int type = getItemViewTypeByData(data);
			// Status views carry string tags such as "empty" that never equal a type number, so
			// they are never reused as data rows.
			if (convertView == null
					|| !Integer.toString(type).equals(
							convertView.getTag(viewTypeId))) {
				convertView = inflaterViewByType(type, parent);
				convertView.setTag(viewTypeId, Integer.toString(type));
			}
			setViewByData(data, type, position, convertView, parent);
			retView = convertView;
		}
		return retView;
	}
	
	//获取错误状态的界面
	protected View getErrorViewFromThrowable(Throwable e, ViewGroup parent) {
		View v;
		if (e instanceof DuzheInterfaceUtil.NotLoginExeption) {
			v = new TextView(context);
			((TextView) v).setText("请先登录后刷新");
		} else {
			v = new TextView(context);
			((TextView) v).setText("获取数据时发生错误");
		}
		return v;
	}
	
	//由数据返回view类型
	protected abstract int getItemViewTypeByData(T data);
	
	//利用对应的Layout与Parent择定一个View
	protected abstract View inflaterViewByType(int type, ViewGroup parent);
	
	//通过类型与数据设定view中的内容
	protected abstract void setViewByData(T data, int type, int position,
			View convertView, ViewGroup parent);
	
	protected abstract View getLoadingView(ViewGroup parent);
}
