/*
 * Keeps one shared, lazily created table that gives each CSS class name a short label, counting up
 * from 101; exit drops the table, so the next getInstance starts over at 101.
 */
package com.talrivel.fbreader.formats.util;

import java.util.HashMap;
import java.util.Map;

public class CSSLabel {
	private static CSSLabel myCssLabel = null;
	private short value = 100;
	private Map<String, Short> classLabel = new HashMap<String, Short>();

	private CSSLabel() {
	}

	public static CSSLabel getInstance() {
		if (myCssLabel == null) {
			myCssLabel = new CSSLabel();
		}
		return myCssLabel;
	}

	public static void exit() {
		myCssLabel = null;
	}

	public short addClassLabel(String cssLabelString) {
		// The counter advances on every call, duplicates included, and stops at 256, so from the
		// 156th call on every new name gets 256.
		value++;
		if (value > 256)
			value = 256;
		if (classLabel.get(cssLabelString) == null) {
			classLabel.put(cssLabelString, value);
			return value;
		} else {
			// Existing
			if (classLabel.get(cssLabelString) == -1) {
				classLabel.put(cssLabelString, value);
				return value;
			} else {
				return -1;
			}
		}
	}

	public short getClassLabel(String cssLabelString) {
		if (cssLabelString != null && classLabel.get(cssLabelString) != null) {
			return classLabel.get(cssLabelString);
		}
		// Null or unknown names give -1.
		return -1;
	}

}
