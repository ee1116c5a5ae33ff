/*
 * Callbacks a group view sends to its form as options change, plus the Context used to build the
 * views.
 */
package com.talsatra.app.talsatra.option;

import android.content.Context;

public interface OptionGroupListener {

    void onValueChanged(int optionId, int value);

    void onTextOptionChanged(int optionID, String value, String mime);

    void onOptionSelected(Option option);

    /**
     * value is a Boolean for checkbox groups and the date string for date groups.
     */
    void onCheckedChanged2(int optionId, boolean isChecked, Object value);

    Context getContext();
}
