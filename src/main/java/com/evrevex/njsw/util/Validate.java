/*
 * Builds the text shown to the user when form validation fails, from Saripaar's list of validation
 * errors.
 */
package com.evrevex.njsw.util;

import android.view.View;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.ValidationError;

import java.util.List;

/**
 * 表单校验结果的提示文字
 */
public class Validate {

    /**
     * 每个未通过的输入框一行：输入框的提示文字，后接校验规则的说明
     */
    public static String getFailedFieldNames(List<ValidationError> errors) {
        StringBuilder sb = new StringBuilder();
        for (ValidationError error : errors) {
            View view = error.getView();
            // The separator goes before every entry except the first, so the result has no leading
            // or trailing newline, and an empty error list gives "".
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // A TextView with a hint gets its hint as a prefix, so the hint "Phone" and the
            // message "Invalid" give "Phone：Invalid". A view without a hint shows only the
            // message.
            if (view instanceof TextView && ((TextView) view).getHint() != null) {
                sb.append(((TextView) view).getHint()).append("：");
            }
            sb.append(error.getCollatedErrorMessage(view.getContext()));
        }
        return sb.toString();
    }
}
