package com.evrevex.njsw.util;

import android.content.Context;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;

/**
 * 百度语音合成的封装：在 Application 中 init 一次，之后通过 getInstance 朗读、停止，
 * 合成器的回调转给当前的 VoiceListener。init 之前 getmSpeechSynthesizer 返回 null。
 */
public class BdttsUtil {
    public interface VoiceListener {
        void onError(String utteranceId, SpeechError error);

        void onSpeechFinish(String utteranceId);

        void onSpeechProgressChanged(String utteranceId, int progress);
    }

    private static BdttsUtil instance;
    private SpeechSynthesizer mSpeechSynthesizer;
    private volatile VoiceListener voiceListener;

    public static synchronized BdttsUtil getInstance() {
        if (instance == null) {
            instance = new BdttsUtil();
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance().initSynthesizer(context.getApplicationContext());
    }

    private void initSynthesizer(Context context) {
        SpeechSynthesizer synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(context);
        synthesizer.setSpeechSynthesizerListener(new SpeechSynthesizerListener() {
            @Override
            public void onSpeechStart(String utteranceId) {
            }

            @Override
            public void onSpeechProgressChanged(String utteranceId, int progress) {
                VoiceListener l = voiceListener;
                if (l != null) {
                    l.onSpeechProgressChanged(utteranceId, progress);
                }
            }

            @Override
            public void onSpeechFinish(String utteranceId) {
                VoiceListener l = voiceListener;
                if (l != null) {
                    l.onSpeechFinish(utteranceId);
                }
            }

            @Override
            public void onError(String utteranceId, SpeechError error) {
                VoiceListener l = voiceListener;
                if (l != null) {
                    l.onError(utteranceId, error);
                }
            }
        });
        synthesizer.initTts();
        mSpeechSynthesizer = synthesizer;
    }

    public SpeechSynthesizer getmSpeechSynthesizer() {
        return mSpeechSynthesizer;
    }

    public void setVoiceListener(VoiceListener listener) {
        voiceListener = listener;
    }

    public void speak(String text) {
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.speak(text);
        }
    }

    public void stop() {
        if (mSpeechSynthesizer != null) {
            mSpeechSynthesizer.stop();
        }
    }

    /** 朗读界面关闭时调用：停止朗读并去掉它的监听，合成器留给应用的其他界面。 */
    public void destory() {
        stop();
        voiceListener = null;
    }
}
