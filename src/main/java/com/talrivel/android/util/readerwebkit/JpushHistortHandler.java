/*
 * Registers, when the class is initialized, a ReaderJSClass handler for the "notic" view that
 * opens JpushHistoryActivity without reading the JSON parameter.
 */
package com.talrivel.android.util.readerwebkit;

import android.content.Context;
import android.content.Intent;

import com.evrevex.njsw.activity.JpushHistoryActivity;

public class JpushHistortHandler implements ReaderJSClass.OpenViewHandler {

    static {
        ReaderJSClass.registerOpenViewHandler(new JpushHistortHandler());
    }

    /**
     * Public no-argument constructor used by the static registration above.
     */
    public JpushHistortHandler() {
    }


    @Override
    public String getViewName() {
        return "notic";
    }

    @Override
    public Intent getIntentByParam(Context context, String paramJson) {
        return new Intent(context,JpushHistoryActivity.class);
    }
}
