/*
 * Settings screen for the eye-protection filter: a master checkbox and three seek bars for filter
 * color temperature, filter proportion and backlight weakening, all read from and written to the
 * ProtectionEyeManage singleton. Each bar previews its effect while it moves and stores its value
 * only when the touch ends. The reset label is the exception: it moves all three bars and stores
 * their values at once. Moving a bar while protection is off ticks the checkbox, which runs the
 * same on/off path as a tap. Leaving by the back arrow or the back key returns result code
 * SetUpActivity.HUYAN.
 */
package com.talrivel.android.fbreader.protectioneye;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.talrivel.android.fbreader.menu.SetUpActivity;

public class ProtectionEyeSetting extends Activity {
	/**
	 * Kept as fields so the reset handler in init can move and read the bars that initSeekBar
	 * looks up.
	 */
	SeekBar filter,filterProportionBar,backlitWeakenBar;//滤光 过滤比例 背光衰弱
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protection_eye_setting);

		init();
	}
	private void init() {

		ImageView iv=(ImageView)findViewById(R.id.protection_eye_setting_back);
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ProtectionEyeSetting.this.setResult(SetUpActivity.HUYAN);
				ProtectionEyeSetting.this.finish();
			}
		});

		final CheckBox cb = (CheckBox)findViewById(R.id.protection_eye_setting_checkbox);
		// The state is restored before the listener is attached, so opening the screen does not
		// call star() or stop().
		if(ProtectionEyeManage.Instance().IsProtectionEye.getValue()){
			cb.setChecked(true);
		}else{
			cb.setChecked(false);
		}
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener(){ 
			@Override 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 

				if(isChecked){
					// The stored flag and the toast change only when star() returns true; the same
					// holds for stop() below.
					if(ProtectionEyeManage.Instance().star()){
						ProtectionEyeManage.Instance().IsProtectionEye.setValue(true);
						setEnable(true);
						Toast toast=Toast.makeText(getApplicationContext(), "开启护眼", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}else{
					if(ProtectionEyeManage.Instance().stop()){
						ProtectionEyeManage.Instance().IsProtectionEye.setValue(false);
						setEnable(false);
						Toast toast=Toast.makeText(getApplicationContext(), "关闭护眼", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			} 
		});

		// Tapping the whole row flips the checkbox, so it goes through the listener above.
		RelativeLayout rl=(RelativeLayout)findViewById(R.id.protection_eye_setting_rl3);
		rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean ischeck=cb.isChecked();
				if(ischeck){
					cb.setChecked(false);
				}else{
					cb.setChecked(true);
				}

			}
		});
		initSeekBar(cb);
		TextView hfmr=(TextView)findViewById(R.id.protection_eye_setting_hfmr);
		hfmr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset only works while protection is on; otherwise a toast asks the user to
				// switch it on first.
				if(cb.isChecked()){
					filter.setProgress(20);
					filterProportionBar.setProgress(25);
					backlitWeakenBar.setProgress(20);
					// setProgress fires onProgressChanged for the preview but not
					// onStopTrackingTouch, so the values are stored here with the same
					// conversions: progress 20 becomes 1500, 25 becomes 26 and 20 becomes 16.
					// setColor() is then called with no arguments to apply the stored values.
					int p = filterProportionBar.getProgress();
					ProtectionEyeManage.Instance().FilterColor.setValue(progressToFilter(filter.getProgress()));
					ProtectionEyeManage.Instance().FilterProportion.setValue(100 != p ? (p+1) : 100);
					ProtectionEyeManage.Instance().BacklitWeaken.setValue((int)(backlitWeakenBar.getProgress()*4f/5f+0.5));
					ProtectionEyeManage.Instance().setColor();
				}else{
					Toast toast=Toast.makeText(getApplicationContext(), "请先开启护眼！", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

	}
	private void setEnable(boolean enable) {

	}
	private void initSeekBar(final CheckBox cb ) {

		filter = (SeekBar)findViewById(R.id.protection_eye_setting_filter_color);
		final TextView filterText =(TextView)findViewById(R.id.protection_eye_setting_filter_color_text);
		filterProportionBar = (SeekBar)findViewById(R.id.protection_eye_setting_lgglbl);
		final TextView lgglblText =(TextView)findViewById(R.id.protection_eye_setting_lgglbl_text);
		backlitWeakenBar = (SeekBar)findViewById(R.id.protection_eye_setting_bgxrqd);
		final TextView bgxrcdText =(TextView)findViewById(R.id.protection_eye_setting_bgxrqd_text);

		// Progress is set before the listener is attached, so restoring it neither previews nor
		// ticks the box. For example, a stored 1500 becomes progress 20 and the label "1500k".
		int temp = filterToProgress(ProtectionEyeManage.Instance().FilterColor.getValue());
		filter.setProgress(temp);
		filterText.setText(progressToFilter(temp)+"k");
		filter.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			// Holds the last previewed temperature and starts at the stored one, so a touch that
			// ends without movement writes back the same value.
			int value = ProtectionEyeManage.Instance().FilterColor.getValue();//色彩值

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				ProtectionEyeManage.Instance().FilterColor.setValue(value);
				ProtectionEyeManage.Instance().setColor();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Any change, user-made or programmatic, first switches protection on through the
				// checkbox listener.
				if(!cb.isChecked()){					
					cb.setChecked(true);
				}
				value=progressToFilter(progress);
				filterText.setText(value+"k");
				int color=ProtectionEyeUtil.Instance().getColor(value);
				int proportion=ProtectionEyeUtil.Instance().getProportion(ProtectionEyeManage.Instance().FilterProportion.getValue());
				// The preview pairs the new temperature with the stored proportion; nothing is
				// stored until the touch ends.
				ProtectionEyeManage.Instance().setColor(color, proportion);
			}
		});

		// A stored percentage from 1 to 100 becomes progress value-1, so 26 becomes 25. Progress
		// 99 and 100 both read back as 100.
		filterProportionBar.setProgress(ProtectionEyeManage.Instance().FilterProportion.getValue() - 1);
		lgglblText.setText(ProtectionEyeManage.Instance().FilterProportion.getValue()+"%");
		filterProportionBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			int value=ProtectionEyeManage.Instance().FilterProportion.getValue();//色彩过滤比例
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				ProtectionEyeManage.Instance().FilterProportion.setValue(value);
				ProtectionEyeManage.Instance().setColor();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(!cb.isChecked()){					
					cb.setChecked(true);
				}
				// Progress p shows p+1 percent, except that p of 100 stays 100.
				lgglblText.setText((100 == progress? 100:progress+1)+"%");
				value=100 != progress? (progress+1):100 ;
				// The preview pairs the stored temperature with the new proportion.
				int color =ProtectionEyeUtil.Instance().getColor(ProtectionEyeManage.Instance().FilterColor.getValue() );
				int proportion =ProtectionEyeUtil.Instance().getProportion(value);
				ProtectionEyeManage.Instance().setColor(color,proportion);

			}
		});

		temp = ProtectionEyeManage.Instance().BacklitWeaken.getValue();
		// Weakening percent w becomes progress round(w*5/4): 16 gives 20.5, which is cut to 20.
		// The reverse at onProgressChanged turns 20 back into 16.
		backlitWeakenBar.setProgress((int)(temp*5f/4f+0.5));
		bgxrcdText.setText(temp+"%");
		backlitWeakenBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			int value=ProtectionEyeManage.Instance().BacklitWeaken.getValue();//背光衰弱比例
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the percentage is stored here. The brightness was already applied while the
				// bar moved, so no setColor call follows.
				ProtectionEyeManage.Instance().BacklitWeaken.setValue(value);		
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(!cb.isChecked()){					
					cb.setChecked(true);
				}
				// Progress becomes percent round(p*4/5): 20 gives 16.5, which is cut to 16.
				value = (int)(progress*4f/5f+0.5);
				bgxrcdText.setText(value+"%");
				ProtectionEyeManage.Instance().setBrightness(
						ProtectionEyeUtil.Instance().backlitWeakenToBrightness(value));
			}
		});
	}
	/**
	 * Linear map of 25 per progress step above 1000: progress 0 gives 1000, 20 gives 1500 and 100
	 * gives 3500.
	 */
	private int progressToFilter(int progress) {
		return (int) (progress*2500f/100f)+1000;
	}
	/**
	 * Inverse of progressToFilter, truncated toward zero, so 1512 gives 20.
	 */
	private int filterToProgress(int filter) {

		return (int)((filter-1000)/25.0);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Same exit as the back arrow, so the caller gets the same result code either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ProtectionEyeSetting.this.setResult(SetUpActivity.HUYAN);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
