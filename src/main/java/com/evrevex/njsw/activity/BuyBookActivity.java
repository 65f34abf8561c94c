/*
 * Shows an order summary for the books passed in the launching intent and lets the user pick a
 * payment type. onCreate wires the views and the pay type grid, then updateByIntent loads the
 * user's coin balance and each book's full info on a background thread. It sums count times price
 * and hands the results to updateData on the UI thread, which fills in the totals and rebuilds the
 * item table. The static pay type list, and the entries put into PayTypeGridView.payTypeDataMap,
 * are shared by every instance of the activity.
 */
package com.evrevex.njsw.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.view.PayTypeGridView;
import com.talrivel.android.util.DuzheInterfaceUtil;
import com.talrivel.android.util.InputMethodUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyBookActivity extends Activity implements PayTypeGridView.OnPayClickListener {

	/**
	 * Intent extra keys: the ids are a String ArrayList and the counts an Integer ArrayList,
	 * matched to each other by index.
	 */
	public static final String EXTRA_BOOK_IDS = "bookIds";
	public static final String EXTRA_BOOK_COUNTS = "bookCounts";
	private PayTypeGridView payTypeGridView;
	private TextView textViewTotalPrice;
	private TextView textViewAccountBalance;
	private TableLayout tableLayoutList;
	private TableRow tableRowUseBalance;
	/**
	 * Order in which pay type keys are handed to the grid; the static block gives each key a
	 * matching entry in PayTypeGridView.payTypeDataMap.
	 */
	private static final List<String> payTypes = new ArrayList<String>();
	/**
	 * Header row, built on the first updateData call and re-added after every table rebuild.
	 */
	TableRow rowTitle;
	private EditText editText1;
	private CheckBox checkBox1;

	static {
		// Runs once when the class loads, so the shared map holds these entries before any
		// instance hands the keys to its grid.
		payTypes.add("alipay");
		payTypes.add("balance");
		payTypes.add("test1");
		payTypes.add("test2");
		payTypes.add("test3");
		PayTypeGridView.payTypeDataMap.put("alipay", new PayTypeGridView.PayTypeData("alipay", "支付宝", 0));
		PayTypeGridView.payTypeDataMap.put("balance", new PayTypeGridView.PayTypeData("balance", "余额支付", 0, 1));
		for (String t : new String[] { "test1", "test2", "test3" })
			PayTypeGridView.payTypeDataMap.put(t, new PayTypeGridView.PayTypeData(t, t, 0));
	}
	private DuzheInterfaceUtil inter = DuzheInterfaceUtil.Instance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_book);

		tableLayoutList = (TableLayout) findViewById(R.id.tableLayout1);
		payTypeGridView = (PayTypeGridView) findViewById(R.id.gridView1);
		// The grid may be absent from the layout; in that case no pay types or click listener are
		// set.
		if((payTypeGridView)!=null){
			payTypeGridView.setPayTypes(payTypes);
			payTypeGridView.setOnPayClickListener(this);
		}
		tableRowUseBalance = (TableRow) findViewById(R.id.tableRowUseBalance);
		textViewTotalPrice = (TextView) findViewById(R.id.textViewTotalPrice);
		textViewAccountBalance = (TextView) findViewById(R.id.textViewAccountBalance);
		editText1=(EditText)findViewById(R.id.editText1);
		checkBox1=(CheckBox) findViewById(R.id.checkBox1);
		// The amount field can be edited only while the box is checked; checking the box also
		// focuses the field and opens the soft keyboard.
		checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				editText1.setEnabled(isChecked);
				if(isChecked){
					editText1.requestFocus();
					InputMethodUtil.openIme(BuyBookActivity.this, editText1);
				}
			}});
		// Loading is asynchronous, so the views keep their layout defaults until updateData runs.
		updateByIntent();
	}

	protected void updateByIntent() {
		Intent it = this.getIntent();
		final List<String> ids = it.getStringArrayListExtra(EXTRA_BOOK_IDS);
		final List<Integer> counts = it.getIntegerArrayListExtra(EXTRA_BOOK_COUNTS);

		new Thread(new Runnable(){

			@Override
			public void run() {
				// Stays 0 if the user info lacks user_coin, so the balance shows 0.00 and the
				// use-balance row is hidden.
				double accountBalance=0;
				try {
					JSONObject info = inter.getUserInfo(true);
					accountBalance =info.getDouble("user_coin");
				} catch (DuzheInterfaceUtil.NotLoginExeption e1) {					
					e1.printStackTrace();
					// a Toast needs a Looper, so it is shown from the UI thread
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(BuyBookActivity.this, "请先登录，再重试", Toast.LENGTH_LONG).show();
						}});
					// Setting the result and finishing happen on the worker thread, right after
					// the toast has been posted to the UI thread.
					setResult(RESULT_CANCELED);
					BuyBookActivity.this.finish();
					return;
				} catch (JSONException e) {					
					e.printStackTrace();
				}
				final List<JSONObject> datas = new ArrayList<JSONObject>();
				double totalPrice = 0;
				// A missing or non-positive count becomes 1. Example: ids [a,b,c], counts [2,0],
				// prices 10, 5, 3 give counts 2, 1, 1 and a total of 20+5+3 = 28.
				for(int i=0;i<ids.size();i++){
					try{
						String id = ids.get(i);
						int count = 1;
						if(i<counts.size()){
							count = counts.get(i);
						}
						if(count<=0)
							count = 1;
						JSONObject data = inter.getBookFullInfo(id);
						data.put("bookCount", count);
						datas.add(data);
						double price = data.getDouble("book_price");
						totalPrice += (count*price);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Final copies so the UI runnable can capture them.
				final double totalPrice2 = totalPrice;
				final double accountBalance2=accountBalance;
				BuyBookActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						updateData(accountBalance2,datas,totalPrice2);
					}});
			}}, "BuyBookActivity get data thread").start();
	}

	/**
	 * Runs on the UI thread. It passes the balance and the payable amount to the grid, formats
	 * both with two decimals, clears the amount field, and rebuilds the table as a header row plus
	 * one row per book.
	 */
	private void updateData(double accountBalance, List<JSONObject> datas,
			double totalPrice) {
		payTypeGridView.setAccountBalance(accountBalance);
		payTypeGridView.setPayAmount(totalPrice);
		// The use-balance option needs both values above zero. For example, a total of 28 with a
		// balance of 0 hides the row and disables the checkbox.
		boolean shouldEnableUseBalance = totalPrice>0&&accountBalance>0;
		tableRowUseBalance.setVisibility(shouldEnableUseBalance?View.VISIBLE:View.GONE);
		checkBox1.setEnabled(shouldEnableUseBalance);
		editText1.setText("");
		textViewTotalPrice.setText(String.format("%.2f", totalPrice));
		textViewAccountBalance.setText(String.format("%.2f", accountBalance));
		// Also detaches rowTitle, so the reused header can be added again below.
		tableLayoutList.removeAllViews();
		if(rowTitle==null) {
			rowTitle = new TableRow(this);
			TextView nameTitle = new TextView(this);
			nameTitle.setPadding(3,3, 3,3);
			nameTitle.setText("名称");
			nameTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			rowTitle.addView(nameTitle);

			TextView priceTitle = new TextView(this);
			priceTitle.setText("单价");
			priceTitle.setPadding(3,3, 3,3);
			priceTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			rowTitle.addView(priceTitle);
			
			TextView countTitle = new TextView(this);
			countTitle.setText("数量");
			countTitle.setPadding(3,3, 3,3);
			countTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			rowTitle.addView(countTitle);
			
			TextView amountTitle = new TextView(this);
			amountTitle.setText("小计");
			amountTitle.setPadding(3,3, 3,3);
			amountTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			rowTitle.addView(amountTitle);
		}
		tableLayoutList.addView(rowTitle);

		// Columns are name, unit price, count and subtotal. A book whose JSON lacks a field is
		// left out, because the row is added only after all of its values are read.
		for(JSONObject data : datas){
			try{
				TableRow row = new TableRow(this);
				String name = data.getString("book_name");

				TextView bookName = new TextView(this);
				bookName.setPadding(3,3, 3,3);
				bookName.setGravity(Gravity.CENTER_VERTICAL);
				bookName.setText(name);
				row.addView(bookName);

				double price = data.getDouble("book_price");
				int count = data.getInt("bookCount");

				TextView price2 = new TextView(this);
				price2.setText(String.format("%.2f", price));
				price2.setPadding(3,3, 3,3);
				price2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				row.addView(price2);
				
				TextView countT = new TextView(this);
				countT.setText(String.format("%d", count));
				countT.setPadding(3,3, 3,3);
				countT.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				row.addView(countT);
				
				TextView totalT = new TextView(this);
				// The subtotal is recomputed from the stored bookCount; for example, 2 at 10 shows
				// "20.00".
				totalT.setText(String.format("%.2f", count*price));
				totalT.setPadding(3,3, 3,3);
				totalT.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				row.addView(totalT);
				
				tableLayoutList.addView(row);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.buy_book, menu);
		return true;
	}

	@Override
	public void OnPayClick(String payType) {
		Toast.makeText(this, payType, Toast.LENGTH_SHORT).show();
		
	}

}
