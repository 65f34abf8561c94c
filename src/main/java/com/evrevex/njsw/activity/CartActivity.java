/*
 * Shows the cart as a checkable list and buys the checked books. CartAdapter turns each cart entry
 * into a (full book JSON, count) pair and starts with every loaded book selected. The selection
 * lives in a map shared with the activity, which calcTotal reads to show the total and enable the
 * Buy button. Buying runs buy() on a worker thread; on code "100", removeSelectedItems drops the
 * bought ids from the cart. The adapter listens for cart count changes and requeries the list
 * whenever one arrives.
 */
package com.evrevex.njsw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.adapter.CategoryBookListAdapter;
import com.talrivel.android.util.AbstractMyListAdapter;
import com.talrivel.android.util.CartUtil;
import com.talrivel.android.util.DuzheInterfaceUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends Activity {
	
	private static class CartAdapter extends AbstractMyListAdapter<Pair<JSONObject,Integer>> implements CartUtil.OnCartCountListener{
		public interface OnSelectedItemsChanged{
			public void onSelectedChanged();
		}
		/**
		 * Shared with the activity. Its keys are the JSONObject instances built by fetchSync,
		 * which clears the map and refills it on each load.
		 */
		Map<JSONObject, Integer> selectedItems ;
		OnSelectedItemsChanged listener;
		public CartAdapter(Activity context, Map<JSONObject,Integer> selectedItems,OnSelectedItemsChanged listener){
			super(context);
			this.selectedItems = selectedItems;
			this.listener = listener;
			// Registered on construction and unregistered only in finalize, so it keeps receiving
			// cart changes until it is garbage collected.
			CartUtil.registerCartCountListener(this);
		}
		@Override
		protected void finalize() throws Throwable {
			CartUtil.unregisterCartCountListener(this);
			super.finalize();
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A row tap goes through the checkbox's own click handler, so the selection map and
			// total update exactly as if the box had been tapped.
			view.findViewById(R.id.checkBox1).performClick();
		}
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			return false;
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		@Override
		protected boolean isPaged() {
			return false;
		}
		/**
		 * Clears the selection and the data, then fetches full info for each cart id. Books whose
		 * lookup returns null are skipped and not counted, and every loaded book starts selected
		 * with its cart count. Example: cart {a:2, b:1} with b returning null gives one pair (a,
		 * 2) and a return value of 1.
		 */
		@Override
		protected int fetchSync(List<Pair<JSONObject, Integer>> tempDatas) {
			int count =0;
			selectedItems.clear();
			tempDatas.clear();
			DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();
			for(Map.Entry<String,Integer> entry : CartUtil.getInstance().getCartData().entrySet()){
				JSONObject data = inter.getBookFullInfo(entry.getKey());
				if(data!=null){
					Pair<JSONObject, Integer> dataPair = new Pair<JSONObject, Integer>(data,entry.getValue());
					selectedItems.put(dataPair.first,dataPair.second);
					tempDatas.add(dataPair);
					count++;
				}
			}
			if(listener!=null){
				// The activity's listener posts calcTotal to the UI thread, so the total follows
				// the refreshed selection.
				listener.onSelectedChanged();
			}
			return count;
		}
		@Override
		protected void requeryInternal() {
			selectedItems.clear();
		}
		@Override
		protected int getItemViewTypeByData(Pair<JSONObject, Integer> data) {
			// Every row uses the same layout, so one view type is enough.
			return 1;
		}
		@Override
		protected View inflaterViewByType(int type, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.cart_list_item1,parent,false);
		}
		@Override
		protected void setViewByData(final Pair<JSONObject, Integer> data,
				int type, int position, View convertView, ViewGroup parent) {
			// The inflated stub tree is looked up first; viewStub1 is inflated only when that tree
			// is not found, so a recycled view inflates at most once.
			View stubTree1 = convertView.findViewById(R.id.viewStubTree1);
			if(stubTree1==null){
				ViewStub stub1 = (ViewStub) convertView.findViewById(R.id.viewStub1);
				if(stub1!=null){
					stubTree1 = stub1.inflate();
				}
			}
			CategoryBookListAdapter.setBookViewByData(context, data.first, stubTree1);
			TextView text = (TextView) convertView.findViewById(R.id.textView1);
			text.setText(Integer.toString(data.second));
			
			final CheckBox check = (CheckBox) convertView.findViewById(R.id.checkBox1);
			// Views are recycled, so the checked state is restored from the map. The listener
			// fires on click rather than on state change, so this setChecked does not alter the
			// selection.
			check.setChecked(selectedItems.containsKey(data.first));
			check.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(check.isChecked()){
						selectedItems.put(data.first, data.second);
					}else{
						selectedItems.remove(data.first);
					}
					if(listener!=null){
						listener.onSelectedChanged();
					}
				}
			});
		}
		@Override
		public void onCartCountChanged(int count) {
			requery();
		}
		@Override
		protected View getLoadingView(ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.list_loading, parent, false);
		}
		
	}
	
	private ListView listView1;
	private CartAdapter cartAdapter;
	private View buttonBuy;
	private TextView textView1;
	/**
	 * A concurrent map, because buy() iterates it on a worker thread while UI clicks and calcTotal
	 * also read and write it.
	 */
	private Map<JSONObject, Integer> selectedItems = new ConcurrentHashMap<JSONObject, Integer>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				CartActivity.this.finish();
			}});
		buttonBuy = findViewById(R.id.buttonBuy);
		buttonBuy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Blocks further edits and repeat taps during the purchase. The list is re-enabled
				// afterwards, and the button's state is restored by calcTotal.
				listView1.setEnabled(false);
				buttonBuy.setEnabled(false);
				new Thread(new Runnable(){
					@Override
					public void run() {
						final JSONObject ret = buy();
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								String msg = "";
								if(ret==null){
									msg = "购买失败";
								}else{
									try {
										// "100" means success; otherwise the response's msg is
										// shown. A null response shows the failure text, and a
										// JSONException leaves the message empty.
										if("100".equals(ret.getString("code"))){
											removeSelectedItems(ret);
											msg = "购买成功";
										}else{
											msg = ret.getString("msg");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								Toast.makeText(CartActivity.this, msg, Toast.LENGTH_LONG).show();
								listView1.setEnabled(true);
								calcTotal();
							}});
					}}).start();
			}});
		
		listView1 = (ListView) findViewById(R.id.listView1);
		cartAdapter = new CartAdapter(this,selectedItems,new CartAdapter.OnSelectedItemsChanged(){

			@Override
			public void onSelectedChanged() {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						calcTotal();
					}});
				
			}});
		listView1.setAdapter(cartAdapter);
		listView1.setOnItemClickListener(cartAdapter);
		listView1.setOnItemLongClickListener(cartAdapter);
		listView1.setOnItemSelectedListener(cartAdapter);
		textView1 = (TextView) findViewById(R.id.textView1);
	}
	/**
	 * Collects the book_id of each entry in the errors array, then removes every selected book not
	 * among them from the cart. Without an errors array, all selected books are removed. Example:
	 * selected a and b with errors [{book_id: b}] removes only a.
	 */
	protected void removeSelectedItems(JSONObject ret) {
		Set<String> failedList = new HashSet<String>();
		try {
			JSONArray errors = ret.getJSONArray("errors");
			for(int i=0;i<errors.length();i++){
				try {
					String id = errors.getJSONObject(i).getString("book_id");
					failedList.add(id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CartUtil cartUtil = CartUtil.getInstance();
		for(Map.Entry<JSONObject,Integer> entry : selectedItems.entrySet()){
			JSONObject key = entry.getKey();
			try {
				String bookId = key.getString("book_id");
				if(!failedList.contains(bookId)){
					cartUtil.remove(bookId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sums the selected counts and count times price; Buy is enabled only when the count total is
	 * non-zero. Example: 2 at 10 plus 1 at 5 gives c = 3 and shows "25.0", since Double.toString
	 * is used without rounding.
	 */
	protected void calcTotal() {
		double m = 0;
		int c =0;
		for(Map.Entry<JSONObject, Integer> entry : selectedItems.entrySet()){
			try {
				JSONObject data = entry.getKey();
				int count = entry.getValue();
				c+=count;
				m+=count*data.getDouble("book_price");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		buttonBuy.setEnabled(c!=0);
		textView1.setText(Double.toString(m));
	}
	/**
	 * Sends one {book_id, count} object per selected book. A not-logged-in exception becomes a
	 * code "90" response, so the UI shows its msg instead of the generic failure.
	 */
	protected JSONObject buy() {
		JSONArray arr = new JSONArray();
		for(Map.Entry<JSONObject,Integer> entry:selectedItems.entrySet()){
			try {
				arr.put(new JSONObject().accumulate("book_id", entry.getKey().getString("book_id")).accumulate("count", entry.getValue()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		JSONObject ret = null;
		try {
			ret = DuzheInterfaceUtil.Instance().buyBooks(arr);
		} catch (DuzheInterfaceUtil.NotLoginExeption e) {
			e.printStackTrace();
			try {
				ret = new JSONObject().accumulate("code", "90").accumulate("msg", "没有登录");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return ret;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_cart, menu);
		return true;
	}

}
