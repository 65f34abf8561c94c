/*
 * Stand-in for Baidu TTS's synthesizer listener (com.baidu.tts.client): how a SpeechSynthesizer reports
 * an utterance. Progress is the number of characters of the utterance spoken so far. Calls may come on
 * any thread.
 */
package com.baidu.tts.client;

public interface SpeechSynthesizerListener {
    void onSpeechStart(String utteranceId);

    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);

    void onError(String utteranceId, SpeechError error);
}
