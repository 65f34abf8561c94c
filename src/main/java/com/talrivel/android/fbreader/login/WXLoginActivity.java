/*
 * Declares a public class with no fields, methods or behavior.
 */
package com.talrivel.android.fbreader.login;

public class WXLoginActivity {
}
