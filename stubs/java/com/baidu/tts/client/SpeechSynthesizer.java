/*
 * Stand-in for Baidu TTS's SpeechSynthesizer (com.baidu.tts.client), which no registry serves (the real
 * one is a native engine): hands speech on to the platform's android.speech.tts.TextToSpeech.
 * Use: getInstance(), setContext(context), setSpeechSynthesizerListener(listener), initTts(), then
 * speak(...). Texts spoken before the engine is ready wait for it. PARAM_SPEED / PARAM_PITCH take "0" to
 * "9" (5 is normal), PARAM_VOLUME "0" to "9" (9 is full). loadModel keeps the voice model files' paths
 * (the platform engine speaks with its own voice) and says whether they are there.
 */
package com.baidu.tts.client;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpeechSynthesizer {
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    public static final String PARAM_VOLUME = "vol";

    public static final int ERROR_NOT_INITIALIZED = -1;
    public static final int ERROR_INIT_FAILED = -2;
    public static final int ERROR_SPEAK_FAILED = -3;
    public static final int ERROR_EMPTY_TEXT = -4;
    public static final int ERROR_BAD_PARAM = -5;
    public static final int ERROR_MODEL_NOT_FOUND = -6;

    private static SpeechSynthesizer instance;

    private Context context;
    private SpeechSynthesizerListener listener;
    private TextToSpeech tts;
    private boolean ready;
    private boolean failed;
    private final List<SpeechSynthesizeBag> waiting = new ArrayList<>();
    private final Map<String, Integer> lengths = new ConcurrentHashMap<>();
    private float volume = 1f;
    private float rate = 1f;
    private float pitch = 1f;
    private String speechModel;
    private String textModel;
    private int next;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /** Starts the platform engine; 0, or ERROR_NOT_INITIALIZED without a context. */
    public synchronized int initTts() {
        if (context == null) {
            return ERROR_NOT_INITIALIZED;
        }
        if (tts != null) {
            return 0;
        }
        ready = false;
        failed = false;
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                onEngineReady(status == TextToSpeech.SUCCESS);
            }
        });
        tts.setOnUtteranceProgressListener(new Progress());
        tts.setSpeechRate(rate);
        tts.setPitch(pitch);
        return 0;
    }

    private void onEngineReady(boolean ok) {
        List<SpeechSynthesizeBag> pending;
        synchronized (this) {
            ready = ok;
            failed = !ok;
            pending = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (SpeechSynthesizeBag bag : pending) {
            if (ok) {
                speak(bag);
            } else {
                error(bag.getUtteranceId(), ERROR_INIT_FAILED, "speech engine failed to start");
            }
        }
    }

    public int speak(String text) {
        return speak(text, null);
    }

    public int speak(String text, String utteranceId) {
        SpeechSynthesizeBag bag = new SpeechSynthesizeBag();
        bag.setText(text);
        bag.setUtteranceId(utteranceId);
        return speak(bag);
    }

    public int speak(SpeechSynthesizeBag bag) {
        String text = bag.getText();
        if (text == null || text.isEmpty()) {
            return ERROR_EMPTY_TEXT;
        }
        if (bag.getUtteranceId() == null) {
            synchronized (this) {
                bag.setUtteranceId(String.valueOf(next++));
            }
        }
        TextToSpeech engine;
        synchronized (this) {
            if (tts == null) {
                return ERROR_NOT_INITIALIZED;
            }
            if (failed) {
                return ERROR_INIT_FAILED;
            }
            if (!ready) {
                waiting.add(bag);
                return 0;
            }
            engine = tts;
        }
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        lengths.put(bag.getUtteranceId(), text.length());
        int r = engine.speak(text, TextToSpeech.QUEUE_ADD, params, bag.getUtteranceId());
        return r == TextToSpeech.SUCCESS ? 0 : ERROR_SPEAK_FAILED;
    }

    public int batchSpeak(List<SpeechSynthesizeBag> bags) {
        for (SpeechSynthesizeBag bag : bags) {
            int r = speak(bag);
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }

    public synchronized int stop() {
        waiting.clear();
        if (tts != null && ready) {
            tts.stop();
        }
        return 0;
    }

    public synchronized int setParam(String key, String value) {
        float level;
        try {
            level = Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return ERROR_BAD_PARAM;
        }
        level = Math.max(0, Math.min(9, level));
        if (PARAM_VOLUME.equals(key)) {
            volume = level / 9f;
            return 0;
        }
        float factor = Math.max(0.1f, level / 5f);
        if (PARAM_SPEED.equals(key)) {
            rate = factor;
            if (tts != null) {
                tts.setSpeechRate(rate);
            }
        } else if (PARAM_PITCH.equals(key)) {
            pitch = factor;
            if (tts != null) {
                tts.setPitch(pitch);
            }
        } else {
            return ERROR_BAD_PARAM;
        }
        return 0;
    }

    public synchronized int loadModel(String speechModelPath, String textModelPath) {
        speechModel = speechModelPath;
        textModel = textModelPath;
        boolean there = speechModelPath != null && new File(speechModelPath).isFile()
                && textModelPath != null && new File(textModelPath).isFile();
        return there ? 0 : ERROR_MODEL_NOT_FOUND;
    }

    public String getSpeechModel() {
        return speechModel;
    }

    public String getTextModel() {
        return textModel;
    }

    public synchronized int release() {
        waiting.clear();
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        ready = false;
        synchronized (SpeechSynthesizer.class) {
            if (instance == this) {
                instance = null;
            }
        }
        return 0;
    }

    private void error(String id, int code, String what) {
        SpeechSynthesizerListener l = listener;
        if (l != null) {
            l.onError(id, new SpeechError(code, what));
        }
    }

    private final class Progress extends UtteranceProgressListener {
        @Override
        public void onStart(String id) {
            SpeechSynthesizerListener l = listener;
            if (l != null) {
                l.onSpeechStart(id);
            }
        }

        @Override
        public void onRangeStart(String id, int start, int end, int frame) {
            SpeechSynthesizerListener l = listener;
            if (l != null) {
                l.onSpeechProgressChanged(id, end);
            }
        }

        @Override
        public void onDone(String id) {
            Integer length = lengths.remove(id);
            SpeechSynthesizerListener l = listener;
            if (l != null) {
                if (length != null) {
                    l.onSpeechProgressChanged(id, length);
                }
                l.onSpeechFinish(id);
            }
        }

        @Override
        @Deprecated
        public void onError(String id) {
            onError(id, TextToSpeech.ERROR);
        }

        @Override
        public void onError(String id, int errorCode) {
            lengths.remove(id);
            error(id, errorCode, "speech failed");
        }
    }
}
