/*
 * Shows a dialog from the my_alert_dialog1 layout with a message and up to four buttons, all
 * hidden at first. show() must be called first because it creates the dialog and looks up the
 * views. Each setter then reveals and fills one view, so any part left unset stays hidden. The
 * buttons do not close the dialog themselves; a listener calls dismiss() when it should.
 */
package com.talrivel.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evrevex.njsw.R;

public class MyAlertDialog1 {
	private Context context;
	private Button button1,button2,button3,button4;
	private TextView message;
	
	private AlertDialog alert;
	
	public MyAlertDialog1(Context context){
		this.context = context;
	}
	
	public void show(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		alert = builder.create();
		alert.show();
		Window window = alert.getWindow();
		window.setContentView(R.layout.my_alert_dialog1);
		message = (TextView) window.findViewById(R.id.my_alert_dialog1_message);
		// Every part starts hidden, so the dialog shows only what the setters reveal afterwards.
		message.setVisibility(View.GONE);
		button1=(Button) window.findViewById(R.id.my_alert_dialog1_button1);
		button1.setVisibility(View.GONE);
		button2=(Button) window.findViewById(R.id.my_alert_dialog1_button2);
		button2.setVisibility(View.GONE);
		button3=(Button) window.findViewById(R.id.my_alert_dialog1_button3);
		button3.setVisibility(View.GONE);
		button4=(Button) window.findViewById(R.id.my_alert_dialog1_button4);
		button4.setVisibility(View.GONE);

	}
	
	/**
	 * 设置消息提示
	 * */
	public void setMessage(String msg){
		// Requires show() to have run, since message is only assigned there.
		message.setVisibility(View.VISIBLE);
		message.setText(msg);
	}
	/**
	 * 设置按钮
	 * */
	public void setButton1(String name,View.OnClickListener onClickListener){
		button1.setVisibility(View.VISIBLE);
		button1.setText(name);
		button1.setOnClickListener(onClickListener);
	}
	
	public void setButton2(String name,View.OnClickListener onClickListener){
		button2.setVisibility(View.VISIBLE);
		button2.setText(name);
		button2.setOnClickListener(onClickListener);
	}
	
	public void setButton3(String name,View.OnClickListener onClickListener){
		button3.setVisibility(View.VISIBLE);
		button3.setText(name);
		button3.setOnClickListener(onClickListener);
	}
	
	public void setButton4(String name,View.OnClickListener onClickListener){
		button4.setVisibility(View.VISIBLE);
		button4.setText(name);
		button4.setOnClickListener(onClickListener);
	}
	
	public void dismiss(){
		alert.dismiss();		
	}
}
