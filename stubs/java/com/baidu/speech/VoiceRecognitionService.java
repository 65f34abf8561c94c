/*
 * Stand-in for Baidu speech recognition's VoiceRecognitionService (com.baidu.speech), which no registry
 * serves (the real one is a native engine): a RecognitionService that hands each session on to the
 * device's own recognizer (android.speech.SpeechRecognizer) and passes its callbacks back. With no
 * recognizer on the device, a session ends with ERROR_CLIENT. The manifest declares it:
 * <service android:name="com.baidu.speech.VoiceRecognitionService" android:exported="false"/>.
 */
package com.baidu.speech;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

public class VoiceRecognitionService extends RecognitionService {
    private SpeechRecognizer device;

    @Override
    protected void onStartListening(Intent recognizerIntent, final Callback callback) {
        release();
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            send(callback, SpeechRecognizer.ERROR_CLIENT);
            return;
        }
        device = SpeechRecognizer.createSpeechRecognizer(this);
        device.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                try {
                    callback.readyForSpeech(params);
                } catch (RemoteException e) {
                    release();
                }
            }

            @Override
            public void onBeginningOfSpeech() {
                try {
                    callback.beginningOfSpeech();
                } catch (RemoteException e) {
                    release();
                }
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                try {
                    callback.rmsChanged(rmsdB);
                } catch (RemoteException e) {
                    release();
                }
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                try {
                    callback.bufferReceived(buffer);
                } catch (RemoteException e) {
                    release();
                }
            }

            @Override
            public void onEndOfSpeech() {
                try {
                    callback.endOfSpeech();
                } catch (RemoteException e) {
                    release();
                }
            }

            @Override
            public void onError(int error) {
                send(callback, error);
                release();
            }

            @Override
            public void onResults(Bundle results) {
                try {
                    callback.results(results);
                } catch (RemoteException e) {
                    // the client is gone
                }
                release();
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                try {
                    callback.partialResults(partialResults);
                } catch (RemoteException e) {
                    release();
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        if (recognizerIntent != null && recognizerIntent.getExtras() != null) {
            intent.putExtras(recognizerIntent.getExtras());
        }
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        device.startListening(intent);
    }

    private static void send(Callback callback, int error) {
        try {
            callback.error(error);
        } catch (RemoteException e) {
            // the client is gone
        }
    }

    @Override
    protected void onStopListening(Callback callback) {
        if (device != null) {
            device.stopListening();
        }
    }

    @Override
    protected void onCancel(Callback callback) {
        release();
    }

    private void release() {
        if (device != null) {
            device.destroy();
            device = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
