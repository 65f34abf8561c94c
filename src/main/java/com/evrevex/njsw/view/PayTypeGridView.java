/*
 * Shows payment options in a GridView, where each pay-type string is looked up in the static
 * payTypeDataMap to get its label, icon and layout kind. PayTypeListAdapter holds the list of
 * types, the account balance, the amount due and the click listener. Each data setter calls
 * notifyDataSetChanged so the grid redraws. The view's setters pass values to the current adapter,
 * and only setPayTypes creates one, so it must be called before the others. Clicking an item
 * reports the pay type stored in that item view's plain tag.
 */
package com.evrevex.njsw.view;

import android.content.Context;
import android.graphics.Color;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.talrivel.android.util.NumberSpannableFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayTypeGridView extends GridView {
	public static interface OnPayClickListener {
		void OnPayClick(String payType);
	}

	/**
	 * dataType 0 selects pay_type_item. dataType 1 selects pay_type_item1, which also shows the
	 * balance and the amount due and is enabled only when the balance covers the amount.
	 */
	public static class PayTypeData {
		int dataType = 0;
		String payType;
		String text;
		int iconId;

		public PayTypeData(String payType, String text, int iconId) {
			this.payType = payType;
			this.text = text;
			this.iconId = iconId;
		}

		public PayTypeData(String payType, String text, int iconId,
				int dataType) {
			this.dataType = dataType;
			this.payType = payType;
			this.text = text;
			this.iconId = iconId;
		}
	}

	public PayTypeGridView(Context context) {
		super(context);
	}

	public PayTypeGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PayTypeGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPayTypes(List<String> payTypes) {
		ListAdapter adapter = super.getAdapter();
		if (adapter instanceof PayTypeListAdapter) {
			((PayTypeListAdapter) adapter).setPayTypes(payTypes);
		} else {
			setAdapter(new PayTypeListAdapter(getContext(), payTypes));
		}
	}

	public void setAccountBalance(double balance) {
		ListAdapter adapter = super.getAdapter();
		if (adapter instanceof PayTypeListAdapter) {
			((PayTypeListAdapter) adapter).setAccountBalance(balance);
		}
	}

	public void setPayAmount(double pay) {
		ListAdapter adapter = super.getAdapter();
		if (adapter instanceof PayTypeListAdapter) {
			((PayTypeListAdapter) adapter).setPayAmount(pay);
		}
	}

	public void setOnPayClickListener(OnPayClickListener listener) {
		ListAdapter adapter = super.getAdapter();
		if (adapter instanceof PayTypeListAdapter) {
			((PayTypeListAdapter) adapter).setOnPayClickListener(listener);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		ListAdapter oldAdapter = super.getAdapter();
		// The new adapter is attached first, so the setters below that copy the old state already
		// refresh the grid. The copied list replaces the list the new adapter was built with.
		super.setAdapter(adapter);
		if ((oldAdapter instanceof PayTypeListAdapter)
				&& (adapter instanceof PayTypeListAdapter)) {
			((PayTypeListAdapter) adapter).setAccountBalance(((PayTypeListAdapter) oldAdapter).balance);
			((PayTypeListAdapter) adapter).setPayAmount(((PayTypeListAdapter) oldAdapter).pay);
			((PayTypeListAdapter) adapter).setPayTypes(((PayTypeListAdapter) oldAdapter).payTypes);
			((PayTypeListAdapter) adapter)
					.setOnPayClickListener(((PayTypeListAdapter) oldAdapter).payClickListener);
		}
	}

	public static class PayTypeListAdapter extends BaseAdapter {
		/**
		 * This red span is passed to NumberSpannableFactory.numberSpannable along with the balance
		 * and amount-due strings.
		 */
		private CharacterStyle myNumberSpan = new ForegroundColorSpan(Color.RED);
		private LayoutInflater mInflater;
		List<String> payTypes;
		double balance;
		double pay;
		OnPayClickListener payClickListener;

		public PayTypeListAdapter(Context activity, List<String> payTypes) {
			mInflater = LayoutInflater.from(activity);
			setPayTypes(payTypes);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so getView is never reached for it.
			return payTypes == null ? 0 : payTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return payTypes == null ? null : payTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Requires payTypes to be non-null and every listed type to have an entry in
			// payTypeDataMap. A missing entry leaves data null, which fails at the first dataType
			// read.
			String payType = payTypes.get(position);
			PayTypeData data = payTypeDataMap.get(payType);

			boolean anew = false;
			if (convertView == null) {
				anew = true;
			} else {
				// The layout kind is kept under the R.id.imageView1 tag key. A recycled view of
				// the other kind is thrown away and inflated again.
				int type = (Integer) convertView.getTag(R.id.imageView1);
				if (data.dataType != type) {
					anew = true;
				}
			}
			if (anew) {
				convertView = null;
				// A dataType other than 0 or 1 leaves convertView null, which fails at the setTag
				// below.
				switch (data.dataType) {
				case 0:
					convertView = mInflater.inflate(R.layout.pay_type_item,
							parent, false);
					break;
				case 1:
					convertView = mInflater.inflate(R.layout.pay_type_item1,
							parent, false);
					break;
				}
				convertView.setTag(R.id.imageView1, data.dataType);
				convertView.setOnClickListener(btnClickListener);
				ViewGroup.LayoutParams params = convertView.getLayoutParams();
				convertView.setLayoutParams(params);
			}
			// Set on every bind because a recycled view may now stand for another pay type, and
			// btnClickListener reads this tag.
			convertView.setTag(data.payType);
			View v = convertView.findViewById(R.id.imageView1);
			if (v != null && (v instanceof ImageView)) {
				((ImageView) v).setImageResource(data.iconId);
			}
			v = convertView.findViewById(R.id.textView1);
			if (v != null && (v instanceof TextView)) {
				((TextView) v).setText(data.text);
			}
			switch (data.dataType) {
			case 1:
				v = convertView.findViewById(R.id.textView2);
				// String.format uses the default locale with two decimals, so a balance of 12.5
				// shows as "余额：12.50".
				if (v != null && (v instanceof TextView)) {
					((TextView) v).setText(NumberSpannableFactory
							.numberSpannable(myNumberSpan,
									String.format("余额：%.2f", balance)));
				}
				v = convertView.findViewById(R.id.textView3);
				if (v != null && (v instanceof TextView)) {
					((TextView) v).setText(NumberSpannableFactory
							.numberSpannable(myNumberSpan,
									String.format("应付：%.2f", pay)));
				}
				// With pay 30.00 and balance 25.50 the item is disabled. Equal amounts keep it
				// enabled.
				convertView.setEnabled(pay <= balance);
				break;
			}
			return convertView;
		}

		public void setPayTypes(List<String> payTypes) {
			this.payTypes = payTypes;
			notifyDataSetChanged();
		}

		public void setAccountBalance(double balance) {
			this.balance = balance;
			notifyDataSetChanged();
		}

		public void setPayAmount(double pay) {
			this.pay = pay;
			notifyDataSetChanged();
		}

		/**
		 * No notify is needed because the listener is read only when a click happens.
		 */
		public void setOnPayClickListener(OnPayClickListener listener) {
			this.payClickListener = listener;
		}

		/**
		 * One listener instance is shared by every item view and does nothing until a pay listener
		 * is set.
		 */
		private OnClickListener btnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (payClickListener != null) {
					String payType = (String) v.getTag();
					payClickListener.OnPayClick(payType);
				}
			}
		};
	}

	/**
	 * Static and shared by every adapter instance. It must be filled for each pay type before the
	 * adapter's getView runs.
	 */
	public static final Map<String, PayTypeData> payTypeDataMap = new HashMap<String, PayTypeData>();

}
