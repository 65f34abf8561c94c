/*
 * Wraps a platform SpeechRecognizer bound to the bundled VoiceRecognitionService behind a
 * push-to-talk overlay that the constructor inflates and adds over the whole activity content.
 * Pressing the overlay's button cancels any running session and starts a new one, and releasing it
 * stops listening and hides the overlay. The recognizer reports back through the
 * RecognitionListener methods here. Volume changes resize the wave view, errors and partial
 * results are only logged, and the first final result goes to the VoiceCallback. Callers toggle
 * the overlay with show(), hide() and isShow(), and call destory() to release the recognizer.
 */
package com.evrevex.njsw.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.baidu.speech.VoiceRecognitionService;
import com.evrevex.njsw.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SpeechRecognizeUtil implements RecognitionListener {

    /**
     * Event type matched in onEvent; only this type is logged, and every other event is ignored.
     */
    private static final int EVENT_ERROR = 11;
    private static String TAG = SpeechRecognizeUtil.class.getSimpleName();
    /**
     * Owned by this instance: created in the constructor and released by destory().
     */
    private SpeechRecognizer speechRecognizer;//语音识别
    private Activity context;
    private View speechTips;
    private View speechWave;
    private Button voiceBtn;
    private RelativeLayout voiceBlock;
    private PopupWindow popwindow;
    private VoiceCallback callback;

    public interface VoiceCallback {
        public void doResult(String text);
    }

    public SpeechRecognizeUtil(Activity context, VoiceCallback voiceCallback) {
        this.context = context;
        this.callback = voiceCallback;
        // The listener is registered here, before the touch handler can call startListening, so
        // every session reports to this object.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context, new ComponentName(context, VoiceRecognitionService.class));
        speechRecognizer.setRecognitionListener(this);
        speechTips = View.inflate(context, R.layout.bd_asr_popup_speech, null);
        speechWave = speechTips.findViewById(R.id.wave);
        voiceBtn = (Button) speechTips.findViewById(R.id.voice_btn);
        voiceBlock = (RelativeLayout)speechTips.findViewById(R.id.voice_block);
        voiceBtn.setOnTouchListener(mOnTouchListener);
        voiceBlock.setVisibility(View.GONE);
        // Tapping the background outside the controls dismisses the overlay without touching the
        // recognizer.
        speechTips.findViewById(R.id.voice_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // Match-parent size makes the overlay cover the whole activity content, on top of its
        // existing views.
        context.addContentView(speechTips, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * 释放语音资源
     */
    public void destory() {
        speechRecognizer.destroy();
    }


    /**
     * 设置识别提示音
     *
     */
    public void bindParams(Intent intent) {
        // Each extra maps a sound event to a raw resource id; the touch handler passes this intent
        // to startListening.
        intent.putExtra("sound_start", R.raw.bdspeech_recognition_start);
        intent.putExtra("sound_end", R.raw.bdspeech_speech_end);
        intent.putExtra("sound_success", R.raw.bdspeech_recognition_success);
        intent.putExtra("sound_error", R.raw.bdspeech_recognition_error);
        intent.putExtra("sound_cancel", R.raw.bdspeech_recognition_cancel);
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Returning true on press is what makes the view deliver the following up or
                // cancel events to this listener.
                case MotionEvent.ACTION_DOWN: {
                    voiceBlock.setVisibility(View.VISIBLE);
                    // Cancelling first ends any session still running from an earlier press, so
                    // startListening gets a fresh one.
                    speechRecognizer.cancel();
                    Intent intent = new Intent();
                    bindParams(intent);
                    intent.putExtra("vad", "touch");
                    speechRecognizer.startListening(intent);
                    voiceBtn.setBackgroundResource(R.drawable.voice_icon_selector);
                    return true;
                }
                // Cancel is handled like release, so a gesture taken over by a parent still stops
                // listening.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    speechRecognizer.stopListening();
                    // Release hides the whole overlay, not just the recording block; show() hides
                    // the block again before reopening.
                    speechTips.setVisibility(View.GONE);
                    voiceBtn.setBackgroundResource(R.drawable.voice_icon);
                    break;
                }
            }
            return false;
        }
    };


    /**
     * 语音识别相关回调
     *
     */

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // 记录波形控件的原始高度，按音量缩放
        Integer defaultHeight = (Integer) speechWave.getTag(0xff00aa01);
        // The original layout height is cached in a keyed tag on the first call, so later scaling
        // is always relative to it and not to the last scaled height.
        if (defaultHeight == null) {
            defaultHeight = speechWave.getLayoutParams().height;
            speechWave.setTag(0xff00aa01, defaultHeight);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) speechWave.getLayoutParams();
        // Height scales linearly with the level: an original height of 200 at 50 dB gives
        // 200*50*0.01 = 100.
        params.height = (int) (defaultHeight * rmsdB * 0.01);
        // The measured width is a floor, so at 5 dB (computed 10) a 40-pixel-wide wave stays 40
        // high; negative levels are clamped the same way.
        params.height = Math.max(params.height, speechWave.getMeasuredWidth());
        speechWave.setLayoutParams(params);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int error) {
        StringBuilder sb = new StringBuilder();
        // Codes not listed leave the builder empty, so the log shows just the colon and the
        // number.
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                sb.append("音频问题");
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                sb.append("连接超时");
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                sb.append("其它客户端错误");
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                sb.append("权限不足");
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                sb.append("网络问题");
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                sb.append("没有匹配的识别结果");
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                sb.append("引擎忙");
                break;
            case SpeechRecognizer.ERROR_SERVER:
                sb.append("服务端错误");
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                sb.append("没有语音输入");
                break;
        }
        sb.append(":" + error);
        // Errors are only logged; the callback is not called and the overlay keeps its state.
        Log.i(TAG, "识别失败：" + sb.toString());
    }

    @Override
    public void onResults(Bundle results) {
        Log.e("onResults", "onResults");
        // The list is ordered best first, so index 0 is the candidate forwarded to the callback; a
        // null or empty list is dropped.
        ArrayList<String> nbest = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);


        if (null != nbest && nbest.size() > 0) {
            callback.doResult(nbest.get(0));
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        ArrayList<String> nbest = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (null != nbest && nbest.size() > 0) {
            Log.i(TAG, "~临时识别结果：" + Arrays.toString(nbest.toArray(new String[0])));
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        switch (eventType) {
            case EVENT_ERROR: {
                // Concatenating with an empty string turns a null reason into the text "null".
                String reason = params.get("reason") + "";
                Log.i(TAG, "EVENT_ERROR, " + reason);
                break;
            }
        }
    }

    public void show(){
        voiceBlock.setVisibility(View.GONE);
        speechTips.setVisibility(View.VISIBLE);
    }
    public boolean isShow(){
        // isShown also requires every ancestor to be visible and the view to be attached, so this
        // can be false even right after show().
        return speechTips.isShown();
    }

    public void hide(){
        speechTips.setVisibility(View.GONE);
    }
}
