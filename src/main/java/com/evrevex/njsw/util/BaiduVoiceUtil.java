/*
 * Reads text aloud through the BdttsUtil singleton, while a TTSUtil built from the hosting
 * Activity tracks status and stops speech. startYuyin works as a toggle: it speaks when TTSUtil is
 * idle and otherwise stops. The constructor casts the context to Activity, so any other Context
 * throws ClassCastException.
 */
package com.evrevex.njsw.util;

import android.app.Activity;
import android.content.Context;

import com.talrivel.android.util.TTSUtil;
import com.talrivel.zlibrary.core.options.ZLStringOption;

public class BaiduVoiceUtil implements TTSUtil.TTSListener {

    public final ZLStringOption TTSEngineOption =
            new ZLStringOption("Option", "TTSEngine", "");
    final Context context;

    TTSUtil ttsUtil;
    static final int TTS_CODE = 3;

    public BaiduVoiceUtil(Context context) {
        this.context = context;
        // Request code 3 and this object, as listener, are passed to TTSUtil.
        ttsUtil = new TTSUtil((Activity) context, TTS_CODE, this);
        ttsUtil.setBaidutts(ttsUtil);
    }

    public void destory() {
        BdttsUtil.getInstance().destory();
        if (ttsUtil != null) {
            ttsUtil.shutdown();
        }
        // After this ttsUtil is null, so startYuyin and stopYuyin must not be called again.
        ttsUtil = null;
    }

    @Override
    public void onSpeeching(String utteranceId, int engineRead, int engineWrote) {
    }

    @Override
    public void onSpeechEnd(String utteranceId) {
    }

    @Override
    public void onInitSuccess() {
    }

    public void startYuyin(String info) {
        if (TTSUtil.Status.idle == ttsUtil.getStatus()) {
            speakText(info);
        } else {
            ttsUtil.stop();
            // Stopping also clears the shared static flag on TTSUtil.
            TTSUtil.isTTSCausePageChange = false;
        }
    }

    private void speakText(String info) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(info);
        // Spaces and the listed ASCII and full-width marks are removed before speaking, so "Hi,
        // there." becomes "Hithere".
        info = info.replace(" ", "");
        info = info.replace(",", "");
        info = info.replace("。", "");
        info = info.replace(".", "");
        info = info.replace("！", "");
        info = info.replace("？", "");
        info = info.replace("；", "");
        info = info.replace("：", "");
        info = info.replace("、", "");

        BdttsUtil.getInstance().speak(info);
    }

    public void stopYuyin() {
        ttsUtil.stop();
    }

    public void setVoiceListener(BdttsUtil.VoiceListener mVoiceListener) {
        BdttsUtil.getInstance().setVoiceListener(mVoiceListener);
    }
}
