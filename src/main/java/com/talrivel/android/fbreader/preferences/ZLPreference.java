/*
 * Implemented by preferences that commit their value when onAccept is called.
 */
package com.talrivel.android.fbreader.preferences;

interface ZLPreference {
    void onAccept();
}
