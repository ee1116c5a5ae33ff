/*
 * Turns a numeric group type into the matching option group view. Each view is built with the
 * listener's context and the listener itself, which then receives that group's change events.
 * Codes 1 to 8 select checkbox, radio, spinner, single-line text, date, file upload, multi-line
 * text and file grid groups. Any other code yields null, so callers must check the result before
 * using it.
 */
package com.talsatra.app.talsatra.option;

import com.talsatra.app.talsatra.form.option.CheckboxOptionGroup;
import com.talsatra.app.talsatra.form.option.DateOptionGroup;
import com.talsatra.app.talsatra.form.option.FileUploadGridGroupView;
import com.talsatra.app.talsatra.form.option.FileUploadGroupView;
import com.talsatra.app.talsatra.form.option.MultiLineTextGroup;
import com.talsatra.app.talsatra.form.option.RadioOptionGroupView;
import com.talsatra.app.talsatra.form.option.SingleLineTextGroup;
import com.talsatra.app.talsatra.form.option.SpinnerOptionGroup;

public class OptionGroupFactory {


    /**
     * listener must not be null, because its getContext is called for every known type.
     */
    public static OptionGroup create(int groupType, OptionGroupListener listener) {
        switch (groupType) {
            case 1:
                return new CheckboxOptionGroup(listener.getContext(), listener);
            case 2:
                return new RadioOptionGroupView(listener.getContext(), listener);
            case 3:
                return new SpinnerOptionGroup(listener.getContext(), listener);
            case 4:
                return new SingleLineTextGroup(listener.getContext(), listener);
            case 5:
                return new DateOptionGroup(listener.getContext(), listener);
            case 6:
                return new FileUploadGroupView(listener.getContext(), listener);
            case 7:
                return new MultiLineTextGroup(listener.getContext(), listener);
            case 8:
                return new FileUploadGridGroupView(listener.getContext(), listener);
            // Unknown types return null instead of throwing.
            default:
                return null;
        }

    }
}
