/*
 * Callback contract reporting the start, failure (with message and code) and success of a login.
 */
package com.evrevex.njsw.wxapi;

public interface LoginResultListener {
    void onLoginStart();

    void onLoginError(String errMsg, String code);

    void onLoginSuccess();
}
