/*
 * Shows a custom two-button dialog: show() creates an AlertDialog, puts the my_alert_dialog layout
 * into its window, and fills the message, optional image and buttons from the fields. Fields and
 * the OK listener must be set before show(), because setters called later do not update the shown
 * views. dismiss() needs show() to have run, since alert is only assigned there. The cancel button
 * cancels the dialog, while OK only runs the caller's listener, which calls dismiss() when the
 * dialog should close.
 */
package com.talrivel.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevex.njsw.R;

public class MyAlertDialog {
	private Context context;
	private String message = "";
	private String okName = "ok";
	private String cancleName = "cancle";
	private View.OnClickListener myOnClickListener;
	private AlertDialog alert;
	/**
	 * Drawable resource for the image view; 0, the default, or any lower value hides the view.
	 */
	private int iamgeId;
	
	public MyAlertDialog(Context context){
		this.context = context;
	}
	public MyAlertDialog(Context context,String message){
		this.context = context;
		this.message = message;
	}
	
	public MyAlertDialog(Context context,String message,String okName){
		this.context = context;
		this.message = message;
		this.okName = okName;
	}
	
	public MyAlertDialog(Context context,String message,String okName,String cancleName){
		this.context = context;
		this.message = message;
		this.okName = okName;
		this.cancleName = cancleName;
	}
	
	public void show(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		alert = builder.create();
		// The window content is replaced after show(), swapping the default look for the custom
		// layout and a ColorDrawable background with no colour set.
		alert.show();
		Window window = alert.getWindow();
		Drawable gry = new ColorDrawable();
		window.setBackgroundDrawable(gry); 
		window.setContentView(R.layout.my_alert_dialog);
		TextView tv = (TextView) window.findViewById(R.id.my_alert_dialog_message);		
		tv.setText(message);
		ImageView iv = (ImageView) window.findViewById(R.id.my_alert_dialog_image);
		iv.setImageResource(iamgeId);
		// setImageResource runs before this check, so an id of 0 simply leaves the view hidden.
		if(iamgeId<=0)
			iv.setVisibility(View.GONE);
		Button ok = (Button) window.findViewById(R.id.my_alert_dialog_ok);		
		ok.setText(okName);
		// A null listener leaves the OK button without any action.
		ok.setOnClickListener(myOnClickListener);
		
		Button cancle = (Button) window.findViewById(R.id.my_alert_dialog_cancle);
		cancle.setText(cancleName);
		cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				alert.cancel();				
			}
		});
		
		
		
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setOkName(String okName){
		this.okName = okName;
	}
	
	public void setCancleName(String cancleName){
		this.cancleName = cancleName;
	}
	
	
	public void setOkClickListener(View.OnClickListener onClickListener){
		myOnClickListener = onClickListener;
	}
	
	public void dismiss(){
		alert.dismiss();		
	}
	public void setIamgeId(int iamgeId) {
		this.iamgeId = iamgeId;
	}

	

}
