/*
 * Shows a paged list of books fetched through DuzheInterfaceUtil.getBookList, one JSON object per
 * row. The base adapter drives fetching: each fetchSync call writes the current page and page size
 * into the shared param object, runs the query and appends the results to tempDatas. Rows are
 * inflated and filled by CategoryBookListAdapter's static book helpers, so books look the same in
 * both lists. Taps and long taps read book_id from the row and forward it with the row object to
 * the OnBookClickListener.
 */
package com.evrevex.njsw.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evrevex.njsw.R;
import com.talrivel.android.util.AbstractMyListAdapter;
import com.talrivel.android.util.DuzheInterfaceUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListAdapter extends AbstractMyListAdapter<JSONObject> {
	
	public interface OnBookClickListener {
		public void onBookClick(String bookId, JSONObject dataObj);
		public boolean onBookLongClick(String bookId, JSONObject dataObj);
	}
	
	/**
	 * Page cap checked in fetchSync. Once getFetchPage() exceeds it, fetches return 0 without
	 * querying.
	 */
	protected int maxFetchPage = Integer.MAX_VALUE - 1;
	protected int fetchPageSize = 20;	
	/**
	 * Mutated in place: fetchSync adds page and pageSize to this same object, so a JSONObject
	 * passed in by a caller gains those keys.
	 */
	protected JSONObject param;
	protected OnBookClickListener clickListener;
	private DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
	

	public BookListAdapter(
			JSONObject param, 
			OnBookClickListener clickListener,
			Activity context) {
		super(context);
		this.param = param;
		this.clickListener = clickListener;
	}

	public BookListAdapter(OnBookClickListener clickListener, Activity context) {
		this(new JSONObject(), clickListener, context);
	}
	
	/**
	 * Replacing the query after the first fetch triggers requery, so rows from the old query are
	 * not mixed with the new one. Before any fetch, the new param is only stored for the first
	 * fetch.
	 */
	public final void setParam(JSONObject param) {
		this.param = param;
		if (this.hasFetched())
			this.requery();
	}

    @Override
    public boolean hasStableIds() {
        return false;
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
    @Override
    public boolean isEnabled(int position) {
        return true;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// A row without book_id throws JSONException, which is only logged, so the listener is not
    	// called.
    	JSONObject data = (JSONObject) this.getItem(position);
		try {
			String bookId = data.getString("book_id");
			if (clickListener != null)
				clickListener.onBookClick(bookId, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	JSONObject data = (JSONObject) this.getItem(position);
		try {
			String bookId = data.getString("book_id");
			if (clickListener != null)
				return clickListener.onBookLongClick(bookId, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	// Returns false (not consumed) when the listener is null or book_id is missing.
    	return false;
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	protected boolean isPaged() {
		return true;
	}

	@Override
    protected int fetchSync(List<JSONObject> tempDatas) throws Exception {
		// Returns the number of rows this page produced, for example 7 when getBookList returns
		// seven objects. It returns 0 past the cap or on a null result. Elements that fail
		// getJSONObject are skipped but still counted.
		int lastFetchCount = 0;

		if (this.getFetchPage() > maxFetchPage) {
			return lastFetchCount;
		}
		
		try {
			// Values are sent as strings, for example pageSize "20" with the default
			// fetchPageSize.
			this.param.put("page", String.valueOf(this.getFetchPage()));
			this.param.put("pageSize", String.valueOf(this.getPageSize()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

        JSONArray ret = inter.getBookList(this.param);
        if (ret != null) {
        	lastFetchCount = ret.length();
        	for (int i = 0; i < lastFetchCount; i++) {
        		try {
        			JSONObject o = ret.getJSONObject(i);
        			tempDatas.add(o);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
        return lastFetchCount;
    }
	
	@Override
	protected View getLoadingView(ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.list_loading, parent, false);
	}
	
	@Override
	protected int getItemViewTypeByData(JSONObject data) {
		// Every item has the same single row type, so any recycled view fits any row.
		return 0;
	}

	@Override
	protected View inflaterViewByType(int type, ViewGroup parent) {
		return CategoryBookListAdapter.inflaterBookView(context, parent);
	}

	@Override
	protected void setViewByData(JSONObject data, int type, int position, View convertView, ViewGroup parent) {
		CategoryBookListAdapter.setBookViewByData(context, data, convertView);
	}

	@Override
	protected int getPageSize() {
		return fetchPageSize;
	}
	
}
