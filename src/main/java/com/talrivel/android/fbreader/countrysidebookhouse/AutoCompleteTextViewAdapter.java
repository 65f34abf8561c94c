/*
 * Supplies dropdown suggestions for a text field from the stored search history. The constructor
 * and refresh load the list from the database, and the filter keeps entries that contain the typed
 * text, in their stored order.
 */
package com.talrivel.android.fbreader.countrysidebookhouse;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.talrivel.android.fbreader.countrysidebookhouse.util.SQLiteCountrysideBookHouseDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Search suggestions: the search history, newest first, filtered by what is typed.
 */
public class AutoCompleteTextViewAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * Replaced as a whole by refresh; the filter reads whichever list is current when it runs.
	 */
	private List<String> history = new ArrayList<String>();
	/**
	 * A custom filter, so suggestions match anywhere in an entry and not only at its start as
	 * ArrayAdapter's default filter does.
	 */
	private final Filter filter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<String> matches = new ArrayList<String>();
			// The typed text is trimmed, and a null constraint is treated as empty, which every
			// entry contains, so the full history is offered.
			String typed = constraint == null ? "" : constraint.toString().trim();
			for (String item : history) {
				if (item.contains(typed)) {
					matches.add(item);
				}
			}
			FilterResults results = new FilterResults();
			results.values = matches;
			results.count = matches.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Turning off notification makes clear and addAll skip their own notifications, so the
			// list changes once, at notifyDataSetChanged.
			setNotifyOnChange(false);
			clear();
			if (results.values != null) {
				addAll((List<String>) results.values);
			}
			notifyDataSetChanged();
		}
	};

	public AutoCompleteTextViewAdapter(Context context) {
		super(context, android.R.layout.simple_dropdown_item_1line);
		this.context = context;
		refresh();
	}

	/** Reloads the history from the database. */
	public void refresh() {
		// The rows already shown do not change until the next filtering pass.
		history = SQLiteCountrysideBookHouseDatabase.getInstance(context).loadHistoryRecord();
	}

	@Override
	public Filter getFilter() {
		return filter;
	}
}
