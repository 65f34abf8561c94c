/*
 * Stand-in for Android-PickerView's IPickerViewData (com.bigkoo.pickerview.model), which no registry
 * serves: an option that gives the text its wheel shows.
 */
package com.bigkoo.pickerview.model;

public interface IPickerViewData {
    String getPickerViewText();
}
