/*
 * A dialog that shows a block of text and reads it aloud with Baidu text-to-speech; its read
 * button toggles between start and stop. Clicks, content changes and speech callbacks all set
 * isReading and then call changeReadingState. That method updates the button label and starts or
 * stops speech on the UI thread. initBaiduTTS must be called before the dialog is used, because
 * clicks, setContentInfo and onStop call the voice helper directly.
 */
package com.evrevex.njsw.util;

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

/**
 *
 * @description
 *      无障碍读屏
 */

public class ReadingDialog extends Dialog implements View.OnClickListener {
    Activity mContext;

    private TextView tvRead;
    // 朗读内容
    private TextView tvContent;

    // 是否正在朗读
    private boolean isReading;
    private BaiduVoiceUtil voiceUtil;

    public ReadingDialog(Activity context) {
        // The content view is set before initUI, so its findViewById lookups find the layout's
        // views.
        super(context, R.style.home_content_dialog_style);
        this.setContentView(R.layout.home_content_dialog);
        mContext = context;
        initUI();
    }

    private void initUI() {
        tvRead = (TextView) findViewById(R.id.home_content_dialog_tv_read);
        tvRead.setOnClickListener(this);

        tvContent = (TextView) findViewById(R.id.home_content_dialog_tv_content);
        // Lets long text scroll inside the TextView.
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());

        Window window = getWindow();
        WindowManager.LayoutParams windowlayoutParams = window.getAttributes();
        windowlayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowlayoutParams.alpha = 1.0f;
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.home_dialog_anim);
        window.setAttributes(windowlayoutParams);
        // A full-width, centred window with a transparent background and the dialog animation.
        window.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.Transparent)));
    }

    /**
     * 初始化百度语音
     */
    public void initBaiduTTS(){
        voiceUtil = new BaiduVoiceUtil(mContext);
        voiceUtil.setVoiceListener(new BdttsUtil.VoiceListener() {
            @Override
            public void onError(String utteranceId, SpeechError speechError) {
                isReading = false;
                changeReadingState();
            }

            @Override
            public void onSpeechFinish(String utteranceId) {
                isReading = false;
                changeReadingState();
            }

            @Override
            public void onSpeechProgressChanged(String utteranceId, int progress) {
                String info = getContentInfo();

                // Progress at or past the trimmed text length counts as finished: with 20
                // characters, progress 20 resets the button.
                if (progress>=info.length()){
                    isReading = false;
                    changeReadingState();
                }
            }
        });

    }


    @Override
    public void onClick(View view) {
        // Each tap flips the state, so a first tap starts reading and the next one stops it.
        isReading = !isReading;
        changeReadingState();
    }

    private void changeReadingState(){
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isReading is read when the runnable runs, not when it was posted.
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

    private String getContentInfo() {
        return tvContent.getText().toString().trim();
    }

    public void setContentInfo(String info) {
        // Null or empty text is ignored. New text stops any reading in progress and resets the
        // label.
        if (!TextUtils.isEmpty(info)) {
            tvContent.setText(info);

            isReading =false;
            changeReadingState();
        }
    }

    private void setReadText(String info) {
        tvRead.setText(info);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops speech when the dialog stops.
        voiceUtil.stopYuyin();
    }

    public void destory() {
        // Releases the voice helper only if initBaiduTTS created it.
        if (voiceUtil != null) {
            voiceUtil.destory();
        }
    }
}
