/*
 * Treats null, zero-length text, and empty collections or maps as empty.
 */
package com.evrevex.njsw.util;

import java.util.Collection;
import java.util.Map;

/**
 * 判空
 */
public class EmptyUtils {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Every other type falls through to here, so an empty array or any other object counts as
        // not empty.
        return false;
    }
}
