/*
 * Declares the callback that overscroll views call with scroll positions during overscroll.
 */
package com.talrivel.android.util.overscroll;

public interface OnOverscrollListener {

    void onOverscroll(int scrollX, int scrollY, boolean isTouchEvent);

}
