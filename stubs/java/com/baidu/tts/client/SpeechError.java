/*
 * Stand-in for Baidu TTS's SpeechError (com.baidu.tts.client), which no registry serves: why an
 * utterance failed.
 */
package com.baidu.tts.client;

public class SpeechError {
    public int code;
    public String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "(" + code + ")" + description;
    }
}
