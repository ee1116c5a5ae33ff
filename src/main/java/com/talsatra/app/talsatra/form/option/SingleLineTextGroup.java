/*
 * Shows each option of a group as a bordered single-line Persian text field in a vertical layout,
 * and forwards every edit to an OptionGroupListener. The fields are created in buildView, which
 * getView calls, and each takes the id of its option. The later reads in validate, getContent and
 * getSelectedOption find the fields by those ids in the inherited view. For that reason getView
 * must follow the addOption calls.
 */
package com.talsatra.app.talsatra.form.option;

import android.animation.LayoutTransition;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.option.OptionGroup;
import com.talsatra.app.talsatra.option.OptionGroupListener;
import com.talsatra.app.talsatra.option.OptionGroupView;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class SingleLineTextGroup extends OptionGroupView implements OptionGroup {

    /**
     * Cleared in onDetachedFromWindow; the text watchers and onValueChanged call through it.
     */
    private OptionGroupListener listener;

    public SingleLineTextGroup(Context context, OptionGroupListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onValueChanged(int position, int id) {
        listener.onValueChanged(position, id);
    }

    @Override
    public void addOption(Option option) {
        options.add(option);
    }

    /**
     * The rule is "any one filled field". An empty or non-required group passes, and so does the
     * first field that holds text. A field that can't be found ends the check as a failure without
     * a toast. If no field is filled, a toast naming groupName is shown and false is returned.
     */
    @Override
    public boolean validate() {
        if(options.size() < 1)
            return true;
        if(!required)
            return true;
        // One filled field is enough
        for (Option option : options) {
            PersianText perText = view.findViewById(option.getId());
            if (perText == null)
                return false;
            if (perText.getText() != null && !perText.getText().toString().equals(""))
                return true;
        }
        // This prefix is empty for a single option and a fixed phrase when there are several.
        String optionsNmae = "";
        if(options.size() > 1)
            optionsNmae = "یکی از موارد";
        UiHelper.showToast(getContext(), String.format("پر کردن %s %s الزامی است.",optionsNmae, groupName));
        return false;
    }

    public void buildView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layout.setLayoutTransition(layoutTransition);
        for (final Option option : options) {
            PersianText perText = new PersianText(getContext());
            perText.setId(option.getId());
            perText.setPadding(7, 7, 7, 7);
            // Keeps the field to one line, unlike the multi-line variant; it sets no max lines or
            // min height.
            perText.setSingleLine(true);
            perText.setTextSize(13);
            perText.setHint(option.getLabel());
            perText.setBackgroundResource(R.drawable.background_border_gray);
            layout.addView(perText);
            if(option.hasTextInput())
                addTextInput(layout, option.getId());
            // Valid only because the field was already added to the LinearLayout, which gave it
            // LinearLayout params.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) perText.getLayoutParams();
            // The bottom margin is twice the top margin, so the gap between consecutive fields is
            // three margins.
            params.topMargin = margin;
            params.bottomMargin = margin * 2;
            perText.setLayoutParams(params);
            perText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString();
                    // Reports (id, false, null) before hiding the linked text input. Non-empty
                    // text is reported as (id, true, text) and then passed to onOptionChanged.
                    if (text == null || text.equalsIgnoreCase("")) {
                        listener.onCheckedChanged2(option.getId(), false, null);
                        hideTextInput(option.getId());
                    } else {
                        listener.onCheckedChanged2(option.getId(), true, text);
                        onOptionChanged(option.getId());
                    }
                }
            });
        }
        addOptionView(layout);
    }

    @Override
    public String getContent() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Option option : options) {
            PersianText perText = view.findViewById(option.getId());
            if (perText == null)
                continue;
            if (perText.getText() == null || perText.getText().toString().equals(""))
                continue;
            stringBuilder.append(option.getTitle())
                    .append(" - ")
                    .append(option.getLabel())
                    .append(" : ")
                    .append(perText.getText())
                    .append("<br>");
        }
        return stringBuilder.toString();
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public List<Option> getOption() {
        return options;
    }

    @Override
    public List<Option> getSelectedOption() {
        List<Option> selectedOption = new ArrayList<>();
        for (Option option : options) {
            PersianText perText = view.findViewById(option.getId());
            if (perText == null)
                continue;
            if (perText.getText() == null || perText.getText().toString().equals(""))
                continue;
            option.setValue(perText.getText().toString());
            selectedOption.add(option);
        }
        return selectedOption;
    }

    @Override
    public View getView() {
        buildView();
        return view;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listener = null;
    }

    @Override
    public void setGroupInfo(Option option) {
        super.setGroupInfo(option);
    }
}
