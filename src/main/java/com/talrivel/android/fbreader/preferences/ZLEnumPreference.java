/*
 * Offers an enum option's constants as a list and stores the picked one back on accept. By default
 * the list holds every constant's name in declaration order. List values are constant names, which
 * Enum.valueOf turns back into constants.
 */
package com.talrivel.android.fbreader.preferences;

import android.content.Context;

import com.talrivel.zlibrary.core.options.ZLEnumOption;
import com.talrivel.zlibrary.core.resources.ZLResource;

/**
 * A choice among the constants of an enum option (or among the given names of them).
 */
class ZLEnumPreference<T extends Enum<T>> extends ZLStringListPreference {
    private final ZLEnumOption<T> myOption;
    private final String myInitialValue;

    ZLEnumPreference(Context context, ZLEnumOption<T> option, ZLResource rootResource, String resourceKey) {
        this(context, option, names(option), rootResource, resourceKey);
    }

    ZLEnumPreference(Context context, ZLEnumOption<T> option, String[] names, ZLResource rootResource, String resourceKey) {
        super(context, rootResource, resourceKey);
        myOption = option;
        setList(names);
        // If the current name isn't among the names given, setInitialValue selects nothing and no
        // summary is shown.
        myInitialValue = option.getValue().name();
        setInitialValue(myInitialValue);
    }

    private static <T extends Enum<T>> String[] names(ZLEnumOption<T> option) {
        // getDeclaringClass gives the enum type even for constants that have bodies, so the names
        // come from the current value alone; that value must not be null.
        final T[] values = option.getValue().getDeclaringClass().getEnumConstants();
        final String[] names = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            names[i] = values[i].name();
        }
        return names;
    }

    @Override
    public void onAccept() {
        final String value = getValue();
        // A null value means nothing was selected, and an unchanged name skips the write. A name
        // that isn't a constant would make valueOf throw.
        if (value != null && !value.equals(myInitialValue)) {
            myOption.setValue(Enum.valueOf(myOption.getValue().getDeclaringClass(), value));
        }
    }
}
