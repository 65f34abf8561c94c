/*
 * Rest-reminder dialog. Its single button finishes with result code 5. If the checkbox is ticked,
 * it first stores -1 in the integer option remindOption of group Options.
 */
package com.talrivel.android.fbreader.protectioneye;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;

import com.evrevex.njsw.R;
import com.talrivel.zlibrary.core.options.ZLIntegerOption;

public class RemindRest extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.rest_remind);
		final CheckBox cb = (CheckBox)findViewById(R.id.rest_remind_noremind);
		Button button =(Button)findViewById(R.id.rest_remind_know);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(cb.isChecked()==true){
					// 45 is only the option's default; -1 is stored regardless of the current
					// value.
					new ZLIntegerOption("Options", "remindOption", 45).setValue(-1);
				}
				RemindRest.this.setResult(5);
				RemindRest.this.finish();
			}
		});
	}

}
