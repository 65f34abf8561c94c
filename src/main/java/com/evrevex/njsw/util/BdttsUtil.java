/*
 * Wraps one speech synthesizer. init creates the static instance and starts the engine, speak and
 * stop drive it, and engine callbacks are passed on to one optional VoiceListener.
 */
package com.evrevex.njsw.util;

import android.content.Context;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;

/**
 * 百度语音合成：在 Application 中 init 一次，朗读的进度和结果通过 VoiceListener 回调
 */
public class BdttsUtil implements SpeechSynthesizerListener {
    /**
     * Null until init runs, so calling getInstance before init returns null.
     */
    private static BdttsUtil bdttsUtil;
    private final Context context;
    private SpeechSynthesizer mSpeechSynthesizer;
    private VoiceListener voiceListener;

    public interface VoiceListener {
        void onError(String utteranceId, SpeechError e);

        void onSpeechFinish(String utteranceId);

        void onSpeechProgressChanged(String utteranceId, int progress);
    }

    private BdttsUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        // Each call builds a new wrapper and starts the engine again.
        bdttsUtil = new BdttsUtil(context);
        bdttsUtil.initTts();
    }

    public static BdttsUtil getInstance() {
        return bdttsUtil;
    }

    /**
     * 合成引擎加载 Constants.BAIDUTTS_DIR_NAME 下的女声模型；引擎启动失败时为 null
     */
    private void initTts() {
        SpeechSynthesizer synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(context);
        // Registering this object sends every engine callback through the forwarding methods
        // below.
        synthesizer.setSpeechSynthesizerListener(this);
        synthesizer.loadModel(Constants.BAIDUTTS_DIR_NAME + "bd_etts_speech_female.dat",
                Constants.BAIDUTTS_DIR_NAME + "bd_etts_text.dat");
        // A result of 0 counts as success; any other result leaves the field null so that speak
        // retries later.
        mSpeechSynthesizer = synthesizer.initTts() == 0 ? synthesizer : null;
    }

    public SpeechSynthesizer getmSpeechSynthesizer() {
        return mSpeechSynthesizer;
    }

    public void setVoiceListener(VoiceListener voiceListener) {
        this.voiceListener = voiceListener;
    }

    public void speak(String text) {
        if (mSpeechSynthesizer == null) {
            // Retries startup on each speak while the engine is null, for example after destory.
            initTts();
        }
        // If startup fails again, the text is dropped without any error callback.
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.speak(text);
        }
    }

    public void stop() {
        // stop leaves the engine loaded, unlike destory.
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.stop();
        }
    }

    /**
     * 停止朗读并释放引擎，下次 speak 时重新启动
     */
    public void destory() {
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.stop();
            mSpeechSynthesizer.release();
            mSpeechSynthesizer = null;
        }
        // Clears the listener as well, so a caller must call setVoiceListener again before
        // callbacks resume.
        voiceListener = null;
    }

    /**
     * Speech start is not passed on, since VoiceListener has no matching method.
     */
    @Override
    public void onSpeechStart(String utteranceId) {
    }

    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
        // Callbacks that arrive while no listener is set are dropped.
        if (voiceListener != null) {
            voiceListener.onSpeechProgressChanged(utteranceId, progress);
        }
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        if (voiceListener != null) {
            voiceListener.onSpeechFinish(utteranceId);
        }
    }

    @Override
    public void onError(String utteranceId, SpeechError error) {
        if (voiceListener != null) {
            voiceListener.onError(utteranceId, error);
        }
    }
}
