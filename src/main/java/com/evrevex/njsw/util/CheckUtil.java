/*
 * Checks a phone number and an SMS code before they are used. Each check shows a short toast
 * describing the problem and returns false, and returns true otherwise, so a caller can simply
 * stop on false.
 */
package com.evrevex.njsw.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 输入检查，不通过时提示用户
 */
public class CheckUtil {

    /** 11位手机号 */
    public static boolean checkTel(Context context, String tel) {
        if (TextUtils.isEmpty(tel)) {
            Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
            return false;
        }
        // matches needs the whole string to fit: a 1 followed by exactly ten digits. For example
        // 12345678901 passes, while 2345678901 (ten characters) and "1234567890a" fail.
        if (!tel.matches("1\\d{10}")) {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /** 短信验证码 */
    public static boolean checkCapCode(Context context, String capCode) {
        if (TextUtils.isEmpty(capCode)) {
            Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
