/*
 * Receives the stages of one weather request: its start, the raw JSON reply, or an error message.
 */
package com.evrevex.njsw.cputil.weather;

public interface CPWeatherListener {
    void onStart();
    void onSuccess(String weatherJson);
    void onError(String msg);
}
