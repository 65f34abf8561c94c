/*
 * Offers the installed text-to-speech engines as a choice list bound to a string option. When the
 * dialog closes, it stores the choice and applies it through TTSUtil.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;
import android.util.Pair;

import com.talrivel.android.util.TTSUtil;
import com.talrivel.zlibrary.core.options.ZLStringOption;
import com.talrivel.zlibrary.core.resources.ZLResource;

import java.util.List;

public class TTSEnginePreference extends ZLStringListPreference {
    private final ZLStringOption myOption;

    public TTSEnginePreference(Context context, ZLStringOption option, ZLResource rootResource, String resourceKey) {
        super(context, rootResource, resourceKey);
        myOption = option;

        // Each pair is read as (value, label). Values and texts are filled in list order, so index
        // i of both arrays describes the same engine; an empty list gives empty arrays.
        List<Pair<String, String>> list = TTSUtil.getEngines(context);

        String[] values = new String[list.size()];
        String[] texts = new String[list.size()];

        int i = 0;
        for (Pair<String, String> p : list) {
            values[i] = p.first;
            texts[i] = p.second;
            i++;
        }

        setLists(values, texts);
        setInitialValue(myOption.getValue());
    }

    @Override
    protected void onDialogClosed(boolean flag) {
        super.onDialogClosed(flag);
        // This runs on every close, whatever flag says, so the option and the engine are rewritten
        // even when the selection did not change.
        myOption.setValue(getValue());
        TTSUtil.setEngineAll(getValue());
    }
}
