/*
 * Shows scrollable text in a centered, full-width dialog, with a button that reads the text aloud
 * through BaiduVoiceUtil. The isReading flag drives changeReadingState, which either starts speech
 * with the trimmed content and switches the label to stop, or stops speech and restores the read
 * label. Call initBaiduTTS before any click, content change or stop, since those paths use
 * voiceUtil without a null check. The speech callbacks clear the flag when playback ends or fails.
 */
package com.evrevex.njsw.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.tts.client.SpeechError;
import com.evrevex.njsw.R;
import com.evrevex.njsw.util.BaiduVoiceUtil;
import com.evrevex.njsw.util.BdttsUtil;

public class ReadingDialog extends Dialog implements View.OnClickListener {
	Activity mContext;
	private TextView tvRead;
	private TextView tvContent;
	/**
	 * 语音播报
	 */
	private BaiduVoiceUtil voiceUtil;
	/**
	 * 是否正在朗读
	 */
	private boolean isReading;

	public ReadingDialog(Activity context) {
		// The content view must be set before initUI looks up its text views.
		super(context, R.style.home_content_dialog_style);
		setContentView(R.layout.home_content_dialog);
		mContext = context;
		initUI();
	}

	private void initUI() {
		tvRead = (TextView) findViewById(R.id.home_content_dialog_tv_read);
		tvRead.setOnClickListener(this);
		tvContent = (TextView) findViewById(R.id.home_content_dialog_tv_content);
		tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		// 获取窗体
		Window window = getWindow();
		// 获取属性
		WindowManager.LayoutParams windowlayoutParams = window.getAttributes();
		windowlayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		windowlayoutParams.alpha = 1f;
		// 设置出现位置
		window.setGravity(Gravity.CENTER);
		// 设置动画
		window.setWindowAnimations(R.style.home_dialog_anim);
		// The width and alpha changes take effect only once they are written back here.
		window.setAttributes(windowlayoutParams);
		// 设置透明背景
		window.setBackgroundDrawable(new ColorDrawable(mContext
				.getResources().getColor(R.color.Transparent)));
	}

	/**
	 * 初始化百度语音
	 */
	public void initBaiduTTS() {
		voiceUtil = new BaiduVoiceUtil(mContext);
		voiceUtil.setVoiceListener(new BdttsUtil.VoiceListener() {

			@Override
			public void onSpeechProgressChanged(String utteranceId, int progress) {
				// 进度达到文本长度时视为朗读结束
				String content = getContentInfo();
				// Compared with the trimmed text length. Progress at or past it ends reading the
				// same way onSpeechFinish does.
				if(progress >= content.length()){
					isReading = false;
					changeReadingState();
				}
			}

			@Override
			public void onSpeechFinish(String utteranceId) {
				isReading = false;
				changeReadingState();
			}

			@Override
			public void onError(String utteranceId, SpeechError error) {
				isReading = false;
				changeReadingState();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Each tap flips between starting and stopping.
		isReading = !isReading;
		changeReadingState();
	}

	/**
	 * 改变朗读的状态呈现
	 */
	private void changeReadingState() {
		// Posted to the UI thread because it changes the button text, and the speech callbacks
		// also call it.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isReading) {
					setReadText("停止朗读");
					voiceUtil.startYuyin(getContentInfo());
				} else {
					voiceUtil.stopYuyin();
					setReadText("朗读");
				}
			}
		});
	}

	/**
	 * 获取到要朗读的话
	 */
	private String getContentInfo() {
		String content = tvContent.getText().toString().trim();
		return content;
	}
	
	/**
	 *	设置显示文本
	 */
	public void setContentInfo(String content) {
		// Null or empty text is ignored and the old text stays. New text stops any reading in
		// progress and resets the label.
		if(!TextUtils.isEmpty(content)){
			tvContent.setText(content);
			isReading = false;
			changeReadingState();
		}
	}

	/**
	 * 设置语音显示文本
	 */
	private void setReadText(String text) {
		tvRead.setText(text);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping the dialog halts speech but does not release the engine; destory does that.
		voiceUtil.stopYuyin();
	}
	
	public void destory(){
		if(voiceUtil != null){
			voiceUtil.destory();
		}
	}

}
