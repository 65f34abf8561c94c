/*
 * Activity for reporting an error in a passage of the book. It reads the chapter path, the text
 * and the book id from intent extras, shows the text, and offers five error types plus a back
 * button. Picking a type builds a JSON object and sends it on a background thread. The thread
 * posts the returned string to mhHandler, which shows it as a toast on the main thread and closes
 * the activity.
 */
package com.talrivel.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.talrivel.android.util.DuzheInterfaceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectionError extends Activity implements View.OnClickListener {

	/**
	 * Extra keys filled by SelectionErrorAction: ELEMTS carries the '@'-joined chapter path,
	 * CONTENT the text, BOOKID the book id.
	 */
	public static final String ELEMTS = "elemts";
	public static final String CONTENT = "content";
	public static final String BOOKID = "bookId";
	private String title;
	private String extra;
	private String bookId;
	
	/**
	 * Set before the thread starts, so a second tap on this instance only shows the busy toast;
	 * the instance finishes once the reply arrives.
	 */
	private boolean isSend = false;
	
	private String errorUrl = "errorUrl";
	private JSONObject param;

	/**
	 * Created on the main thread, so handleMessage runs there; msg.obj is whatever string
	 * sendError returned.
	 */
	Handler mhHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			Toast.makeText(SelectionError.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
			finish();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_election_error);
		
		findViewById(R.id.tv_error_back).setOnClickListener(this);
		findViewById(R.id.tv_error_one).setOnClickListener(this);
		findViewById(R.id.tv_error_two).setOnClickListener(this);
		findViewById(R.id.tv_error_three).setOnClickListener(this);
		findViewById(R.id.tv_error_four).setOnClickListener(this);
		findViewById(R.id.tv_error_other).setOnClickListener(this);
		
		init();
		
		TextView tView = (TextView) findViewById(R.id.select_error_text);
		// Empty or missing content shows the label alone.
		if (TextUtils.isEmpty(extra)) {
			tView.setText("原文:");
		} else {
			tView.setText("原文:\t" + extra);
		}
	}
	
	
	/**
	 * Any extra absent from the intent stays null.
	 */
	private void init(){
		title = getIntent().getStringExtra(ELEMTS);
		extra = getIntent().getStringExtra(CONTENT);
		bookId = getIntent().getStringExtra(BOOKID);
		
	}

	@Override
	public void onClick(View v) {
		// Maps the five buttons to types 1 to 5, with the other-button as 5.
		switch (v.getId()) {
		case R.id.tv_error_back:
			finish();
			break;
		case R.id.tv_error_one: 
			sendError(1);  
	  		break;
		case R.id.tv_error_two:
			sendError(2);  
	  		break;   
		case R.id.tv_error_three:
			sendError(3);  
	  		break;   
		case R.id.tv_error_four:  
			sendError(4);
	  		break;   
		case R.id.tv_error_other: 
			sendError(5);
	  		break;
		default:
			break;
		}
		
	}
	
	
	
	private void sendError(final int errorStype){
		if (!isSend) {
			param = new JSONObject();
			try {
				// Each value is joined to an empty string, so a null book id, path or content is
				// sent as the text "null".
				param.put("type", ""+errorStype);
				param.put("bookid", ""+bookId);
				param.put("path", ""+title);
				param.put("content", ""+extra);
				isSend = true;
				new Thread(new Runnable() {
					public void run() {
						isSend = true;
						// A blocking call, hence the separate thread, whose result comes back
						// through a Message.
						String sendError = DuzheInterfaceUtil.Instance().sendError(param);
						Message msg = new Message();
						msg.obj = sendError;
						mhHandler.sendMessage(msg);
					}
				}).start();
			} catch (JSONException e) {
				// On a JSON failure isSend stays false, so the user can tap again.
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this,"正在纠错...",Toast.LENGTH_SHORT).show();
		}
	}

}
