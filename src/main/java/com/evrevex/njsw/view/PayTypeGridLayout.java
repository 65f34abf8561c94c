/*
 * Shows payment options in a GridLayout, building one child view for each item of a
 * PayTypeListAdapter instead of recycling views the way an AdapterView does. The layout registers
 * a DataSetObserver on its adapter, so each notifyDataSetChanged from the adapter's setters
 * removes every child and inflates all of them again. The public setters pass values to the
 * current adapter, but only setPayTypes creates an adapter. Call it first, or the balance, amount
 * and listener are dropped.
 */
package com.evrevex.njsw.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.evrevex.njsw.view.PayTypeGridView.PayTypeListAdapter;

import java.util.List;

public class PayTypeGridLayout extends GridLayout {

	PayTypeListAdapter adapter;
	/**
	 * A data change rebuilds all children through init, while invalidation only empties the
	 * layout.
	 */
	DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			init();
			super.onChanged();
		}

		@Override
		public void onInvalidated() {
			clear();
			super.onInvalidated();
		}
	};

	public PayTypeGridLayout(Context context) {
		super(context);
	}

	public PayTypeGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PayTypeGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPayTypes(List<String> payTypes) {
		// The field is typed as PayTypeListAdapter, so this check fails only when no adapter is
		// set yet, and a new one is then built from the list.
		if (adapter instanceof PayTypeListAdapter) {
			((PayTypeListAdapter) adapter).setPayTypes(payTypes);
		} else {
			setAdapter(new PayTypeListAdapter(getContext(), payTypes));
		}
	}

	public void setAccountBalance(double balance) {
		if (adapter instanceof PayTypeListAdapter) {
			((PayTypeListAdapter) adapter).setAccountBalance(balance);
		}
	}

	public void setPayAmount(double pay) {
		if (adapter instanceof PayTypeListAdapter) {
			((PayTypeListAdapter) adapter).setPayAmount(pay);
		}
	}

	public void setOnPayClickListener(PayTypeGridView.OnPayClickListener listener) {
		if (adapter instanceof PayTypeListAdapter) {
			((PayTypeListAdapter) adapter).setOnPayClickListener(listener);
		}
	}

	public void setAdapter(PayTypeListAdapter adapter) {
		ListAdapter oldAdapter = this.adapter;
		if (oldAdapter != null) {
			oldAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		// The old adapter's balance, amount, list and listener replace the new adapter's own,
		// including the list it was built with. The new adapter is not registered yet, so these
		// setters do not rebuild the layout here.
		if ((oldAdapter instanceof PayTypeListAdapter)
				&& (adapter instanceof PayTypeListAdapter)) {
			((PayTypeListAdapter) adapter).setAccountBalance(((PayTypeListAdapter) oldAdapter).balance);
			((PayTypeListAdapter) adapter).setPayAmount(((PayTypeListAdapter) oldAdapter).pay);
			((PayTypeListAdapter) adapter).setPayTypes(((PayTypeListAdapter) oldAdapter).payTypes);
			((PayTypeListAdapter) adapter)
					.setOnPayClickListener(((PayTypeListAdapter) oldAdapter).payClickListener);
		}
		this.adapter = adapter;
		if (this.adapter != null) {
			this.adapter.registerDataSetObserver(mDataSetObserver);
		}
		// One full rebuild covers the new adapter, even when no data change follows.
		init();
	}

	protected void clear() {
		removeAllViews();
	}

	protected void init() {
		clear();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// Passing a null convertView makes getView inflate a fresh item with its click
				// listener each time.
				addView(adapter.getView(i, null, this));
			}
		}
	}

}
