/*
 * Shows one checkbox per added option inside the card inherited from OptionGroupView and reports
 * each check change to the listener. Options must be added and group info set before getView,
 * since getView builds the rows from the current options list. validate, getContent and
 * getSelectedOption find each checkbox again through view.findViewById with the option id. They
 * therefore only see checkboxes after getView has built them.
 */
package com.talsatra.app.talsatra.form.option;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.option.OptionGroup;
import com.talsatra.app.talsatra.option.OptionGroupListener;
import com.talsatra.app.talsatra.option.OptionGroupView;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianCheckbox;

import java.util.ArrayList;
import java.util.List;

public class CheckboxOptionGroup extends OptionGroupView implements OptionGroup {
    /**
     * Receives every check change and count change; set to null in onDetachedFromWindow.
     */
    private OptionGroupListener listener;

    public CheckboxOptionGroup(Context context, OptionGroupListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onValueChanged(int optionId, int value) {
        listener.onValueChanged(optionId, value);
    }

    @Override
    public void addOption(Option option) {
        options.add(option);
    }

    @Override
    public boolean validate() {

        // Optional groups always pass; for a required group, one checked box is enough.
        if (!required) {
            return true;
        }

        if (options.size() < 1) {
            return true;
        }

        for (Option option : options) {
            PersianCheckbox cb = view.findViewById(option.getId());
            // A checkbox that cannot be found, for example before getView has run, makes the whole
            // group count as valid.
            if (cb == null) {
                return true;
            }

            if (cb.isChecked()) {
                return true;
            }
        }

        // The extra phrase is added only when the group has more than one option; the toast also
        // names groupName from setGroupInfo.
        String text = options.size() > 1 ? "یکی از موارد" : "";
        UiHelper.showToast(getContext(), String.format("پر کردن %s %s الزامی است.", text, groupName));
        return false;
    }

    public void buildView() {
        final LinearLayout rootView = new LinearLayout(getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);

        // Added and changed children are still animated, but removals happen without a transition.
        LayoutTransition transition = new LayoutTransition();
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        rootView.setLayoutTransition(transition);

        for (int index = 0; index < options.size(); index++) {
            Option option = options.get(index);
            final PersianCheckbox cb = new PersianCheckbox(getContext());
            // The checkbox id is the option id, which the lookups in validate, getContent and
            // getSelectedOption rely on, so option ids must be unique within the card.
            cb.setId(option.getId());
            cb.setText(option.getLabel());
            cb.setTextSize(13);
            rootView.addView(cb);

            if (option.hasTextInput()) {
                // The count field is inserted directly under its checkbox, starts hidden and is
                // registered in the base class under the same option id.
                addTextInput(rootView, option.getId());
            }

            // The params are already LinearLayout.LayoutParams because addView above gave the
            // checkbox default params of rootView.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) cb.getLayoutParams();
            p.rightMargin = p.topMargin = p.leftMargin = p.bottomMargin = margin;
            cb.setLayoutParams(p);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The checked state is passed both as the flag and as the value.
                    listener.onCheckedChanged2(buttonView.getId(), isChecked, isChecked);


                    // Checking runs the onOptionChanged hook, which is empty in the base class;
                    // unchecking hides the option's count field if it has one.
                    if (isChecked) {
                        CheckboxOptionGroup.this.onOptionChanged(buttonView.getId());
                    } else {
                        CheckboxOptionGroup.this.hideTextInput(buttonView.getId());
                    }
                }
            });
            // Dividers go only between rows, so three options get two dividers.
            if (index < options.size() - 1) {
                addDivider(rootView);
            }
        }
        addOptionView(rootView);
    }

    @Override
    public String getContent() {
        StringBuilder content = new StringBuilder();
        // Each checked option adds "title : label<br>", so two checked boxes give two lines and
        // none gives an empty string.
        for (Option option : options) {
            final PersianCheckbox cb = view.findViewById(option.getId());
            if (cb != null && cb.isChecked()) {
                content.append(option.getTitle()).append(" : ").append(option.getLabel()).append("<br>");
            }
        }

        return content.toString();
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public List<Option> getOption() {
        // Returns the internal list itself, so changes by the caller affect this group.
        return options;
    }

    @Override
    public List<Option> getSelectedOption() {
        // Checked options get value true; unchecked ones keep whatever value they already had.
        List<Option> selectedOptions = new ArrayList<>();
        for (Option option : options) {
            final PersianCheckbox cb = view.findViewById(option.getId());
            if (cb != null && cb.isChecked()) {
                option.setValue(true);
                selectedOptions.add(option);
            }
        }

        return selectedOptions;
    }

    @Override
    public View getView() {
        // Builds and adds a fresh row set to the card on each call.
        buildView();
        return view;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listener = null;
    }

    @Override
    public void setGroupInfo(Option parent) {
        super.setGroupInfo(parent);
    }
}
