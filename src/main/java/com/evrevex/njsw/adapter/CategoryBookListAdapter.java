/*
 * Lists the subcategories of a parent category followed by that category's books, all in one list.
 * Fetching runs in two phases tracked by isBook. The first fetchSync loads every subcategory and
 * tags each one viewType 1; fetchSyncProcessed then switches to book mode, and later fetches page
 * through getBookList, tagging rows viewType 2. requeryInternal resets to the category phase. The
 * viewType tag picks the layout, the binder and which listener method a tap reaches, and
 * BookListAdapter reuses the static book inflater and binder.
 */
package com.evrevex.njsw.adapter;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevex.njsw.R;
import com.talrivel.android.util.AbstractMyListAdapter;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.talrivel.android.util.ImageCache;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryBookListAdapter extends AbstractMyListAdapter<JSONObject> {

	/**
	 * Key holding a category row's display name, read by setCategoryViewByData.
	 */
	public final static String FIELD_CATEGORY_NAME = "book_catalog_name";
	/**
	 * Key added to each fetched object to record its row type: 1 for a category, 2 for a book.
	 * Rows without it read as 0.
	 */
	private final static String VIEW_TYPE_FIELD = "viewType";
	/**
	 * Serves both as the expand button's view id and as the tag key that stores the button's
	 * current line limit.
	 */
	private final static int ID_BUTTONEXPAND1 = R.id.buttonExpand1;
	/**
	 * Line count for a collapsed book description.
	 */
	private final static int MAX_LINES = 3;

	public interface OnCategoryBookClickListener extends BookListAdapter.OnBookClickListener {
		public void onCategoryClick(String categoryCode, JSONObject dataObj);
		public boolean onCategoryLongClick(String categoryCode, JSONObject dataObj);
	}

	private String parentCategory;
	private JSONObject param;
	/**
	 * False while categories still have to load. True once they have, which makes later fetches
	 * paged book queries.
	 */
	private boolean isBook = false;
	private DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();

	protected OnCategoryBookClickListener itemListener;

	public CategoryBookListAdapter(
			String parentCategory, JSONObject param,
			OnCategoryBookClickListener itemListener,
			Activity context) {
		super(context);
		this.itemListener = itemListener;
		this.parentCategory = parentCategory;
		this.param = param;
	}

	public CategoryBookListAdapter(String parentCategory, OnCategoryBookClickListener itemListener, Activity context) {
		this(parentCategory, new JSONObject(), itemListener, context);
	}

	/**
	 * Changing the parent after a fetch calls requery, which goes through requeryInternal and
	 * starts again at the category phase.
	 */
	public void setParams(String parentCategory, JSONObject param) {
		this.parentCategory = parentCategory;
		this.param = param;
		if (this.hasFetched()) {
			this.requery();
		}
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Positions at or past the data count, such as a loading row, are ignored.
    	if (position < this.getDataCount()) {
	    	JSONObject data = (JSONObject) this.getItem(position);
	    	// Type 1 reports full_code as a category and type 2 reports book_id as a book; type 0
	    	// reaches no listener.
	    	int type = this.getItemViewTypeByData(data);
			try {
				if (itemListener != null) {
					switch (type) {
						case 1:
							itemListener.onCategoryClick(data.getString("full_code"), data);
							break;
						case 2:
							itemListener.onBookClick(data.getString("book_id"), data);
							break;
					}
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	if (position < this.getDataCount()) {
	    	JSONObject data = (JSONObject) this.getItem(position);
	    	int type = this.getItemViewTypeByData(data);
			try {
				if (itemListener != null) {
					switch (type) {
						case 1:
							return itemListener.onCategoryLongClick(data.getString("full_code"), data);
						case 2:
							return itemListener.onBookLongClick(data.getString("book_id"), data);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return false;
    }

	@Override
	protected boolean isPaged() {
		// The category phase is unpaged; only the book phase pages.
		return isBook;
	}

	@Override
    protected int fetchSync(List<JSONObject> tempDatas) {
		if (!isBook) {
	        // All subcategories come from one call in a single pass, with no page parameter.
	        JSONArray ret = inter.getCategoryList(parentCategory);
	        if (ret != null && ret.length() != 0) {
	        	for (int i = 0; i < ret.length(); i++) {
	        		try {
	        			JSONObject o = ret.getJSONObject(i);
	        			o.put(VIEW_TYPE_FIELD, 1);
	        			tempDatas.add(o);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	}
	        }
	        // Returns the page size, not the number of categories that came back.
	        return this.getPageSize();
		} else {
			try {
				// The parent category is the catalog filter for the book query; page and pageSize
				// come from the base adapter's current state.
				param.put("catalog_id", parentCategory);
				param.put("pageSize", this.getPageSize());
				param.put("page", this.getFetchPage());
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        JSONArray ret = inter.getBookList(param);
	        if (ret != null) {
	        	int lastFetchCount = ret.length();
	        	for (int i = 0; i < lastFetchCount; i++) {
	        		try {
	        			JSONObject o = ret.getJSONObject(i);
	        			o.put(VIEW_TYPE_FIELD, 2);
	        			tempDatas.add(o);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	}
	        }
	        // Number of books on this page, or 0 for a null result.
	        return ret == null ? 0 : ret.length();
		}
    }
	
	@Override
	protected void fetchSyncProcessed() {
		// Runs after each processed fetch. The first call moves from categories to books; later
		// calls change nothing.
		if (!isBook)
			isBook = true;
	}
	
	@Override
	protected void requeryInternal() {
		isBook = false;
	}
	
	@Override
	public int getItemViewTypeByData(JSONObject data) {
		try {
			// A missing or non-integer viewType makes getInt throw, and the row falls to type 0.
			return data.getInt(VIEW_TYPE_FIELD);
		} catch (JSONException e) {
			
		}
		return 0;
	}

	@Override
	protected View inflaterViewByType(int type, ViewGroup parent) {
		switch (type) {
			case 1: // category
				return LayoutInflater.from(context).inflate(R.layout.category_list_item1, parent, false);
			case 2: // book
				return inflaterBookView(context, parent);
			default:
				// Type 0 has no layout and yields null.
				return null;
		}
	}
	
	public static View inflaterBookView(Activity context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.book_list_item1, parent, false);
	}

	@Override
	protected void setViewByData(JSONObject data, int type, int position, View convertView, ViewGroup parent) {
		switch (type) {
			case 1: // category
				setCategoryViewByData(data, convertView);
				break;
			case 2: // book
				setBookViewByData(context, data, convertView);
				break;
		}
	}
	
	public static void setCategoryViewByData(JSONObject data, View convertView) {
		try {
			TextView theText = (TextView)convertView.findViewById(R.id.textView1);
			theText.setText(data.getString(FIELD_CATEGORY_NAME));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void setBookViewByData(Activity context, JSONObject data, View convertView) {
		try {
			// This is an identity check on the tag: a view already bound to this same object is
			// left alone, so its cover isn't reloaded and its expanded state stays. The tag is set
			// only after every field binds, so a bind that failed partway is retried on the next
			// call.
			if (convertView.getTag() != data) {
	    		String bookId = data.getString("book_id");
	    		
	    		ImageView vImage = (ImageView) convertView.findViewById(R.id.imageView1);
	    		String url = DuzheInterfaceUtil.getBookImageUrl(bookId, "small");
	    		ImageCache.getInstance().loadAsync(url, "small_cover", vImage, R.id.buttonExpand1, context);
	    		
	    		TextView vName = (TextView) convertView.findViewById(R.id.textView1);
	    		vName.setText(data.getString("book_name"));
	    		
                TextView vAuthor = (TextView) convertView.findViewById(R.id.textView2);
                vAuthor.setText(data.getString("book_author"));
	    		
	    		final TextView vDesc = (TextView) convertView.findViewById(R.id.textView3);
	    		// getString throws if book_desc is missing, which ends the bind before the expand
	    		// button and prices are set.
	    		String bookDesc = data.getString("book_desc");
				vDesc.setText(bookDesc);

				final View vExpand = convertView.findViewById(ID_BUTTONEXPAND1);
				if (vExpand != null) {
					// An empty description hides the button. Otherwise the text starts collapsed
					// at MAX_LINES with the label 展开.
					if (bookDesc != null && bookDesc.length() > 0) {
						vExpand.setTag(ID_BUTTONEXPAND1, MAX_LINES);
						vDesc.setMaxLines(MAX_LINES);
						((TextView) vExpand).setText("展开");
						vExpand.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								TextView tv = (TextView) v;
								int lines;
								// The tag holds an Integer, so MAX_LINES is boxed for the
								// comparison. A tag of 3 expands to Integer.MAX_VALUE lines and
								// shows 收拢; any other value collapses back to 3. So the first tap
								// expands and the second collapses.
								if (Integer.valueOf(MAX_LINES).equals(vExpand.getTag(ID_BUTTONEXPAND1))) {
									lines = Integer.MAX_VALUE;
									tv.setText("收拢");
								} else {
									lines = MAX_LINES;
									tv.setText("展开");
								}
								vDesc.setMaxLines(lines);
								// Stores the new limit so the next tap knows which way to toggle.
								vExpand.setTag(ID_BUTTONEXPAND1, lines);
							}
						});
						vExpand.setVisibility(View.VISIBLE);
					} else {
						vExpand.setVisibility(View.GONE);
					}
				}

	    		TextView vomPrice = (TextView) convertView.findViewById(R.id.textView4);
	    		vomPrice.setText(data.getString("book_orginal_price"));
	    		// Strike-through is added to the paint's existing flags, so the others
	    		// stay set.
	    		vomPrice.getPaint().setFlags(vomPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
	    		   		
	    		TextView vPrice = (TextView) convertView.findViewById(R.id.textView5);
	    		vPrice.setText(data.getString("book_price"));
				convertView.setTag(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    @Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	@Override
	protected View getLoadingView(ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.list_loading, parent, false);
	}

}
