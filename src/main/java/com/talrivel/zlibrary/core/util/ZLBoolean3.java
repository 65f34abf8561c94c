/*
 * A boolean with a third value, B3_UNDEFINED, besides false and true.
 */
package com.talrivel.zlibrary.core.util;

public enum ZLBoolean3 {
	B3_FALSE,
	B3_TRUE,
	B3_UNDEFINED
}
