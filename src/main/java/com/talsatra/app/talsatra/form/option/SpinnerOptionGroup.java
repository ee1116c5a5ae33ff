/*
 * Shows a group's options as one Spinner, with a placeholder entry at position 0 before the
 * options. The Spinner takes the group id, so validate, getContent and getSelectedOption find it
 * by groupId and read its selected SimpleItem. The placeholder's id 0 is what marks "nothing
 * chosen" in all three. An OptionGroupListener is told about each selection, and the group holds
 * at most one linked text input, also keyed by groupId.
 */
package com.talsatra.app.talsatra.form.option;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.adapter.SpinnerItemAdapter;
import com.talsatra.app.talsatra.model.SimpleItem;
import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.option.OptionGroup;
import com.talsatra.app.talsatra.option.OptionGroupListener;
import com.talsatra.app.talsatra.option.OptionGroupView;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class SpinnerOptionGroup extends OptionGroupView implements OptionGroup {
    /**
     * Cleared on detach; the selection listener and onValueChanged call it.
     */
    private OptionGroupListener listener;

    public SpinnerOptionGroup(Context context, OptionGroupListener listener) {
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
     * Unlike the text groups, this does not pass early for an empty option list. A Spinner that
     * can't be found, or a null selection, fails without a toast. Only the placeholder (id 0)
     * shows the "must choose" toast.
     */
    @Override
    public boolean validate() {
        if(!required)
            return true;

        Spinner spinner = view.findViewById(groupId);
        if(spinner == null)
            return false;

        SimpleItem selOption = ((SimpleItem) spinner.getSelectedItem());
        if(selOption == null)
            return false;

        if(selOption.id == 0) {
            UiHelper.showToast(getContext(), String.format("انتخاب کردن یکی از موارد %s الزامی است", groupName));
            return false;
        }
        return true;
    }

    public void buildView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layout.setLayoutTransition(layoutTransition);

        List<SimpleItem> simpleItems = new ArrayList<>();
        // Becomes true if any option has a text input, and then one input is added for the whole
        // group.
        boolean hasTextInput = false;
        // Placeholder entry with id 0 at position 0
        SimpleItem simpleItem = new SimpleItem();
        simpleItem.id = 0;
        simpleItem.name = getContext().getString(R.string.select_one);
        simpleItems.add(simpleItem);
        for (Option item : options) {
            simpleItem = new SimpleItem();
            simpleItem.id = item.getId();
            String order = String.valueOf(item.getOrder());
            simpleItem.name = item.getLabel();
            hasTextInput = hasTextInput || item.hasTextInput();
            simpleItems.add(simpleItem);
        }
        SpinnerItemAdapter spinnerItemAdapter = new SpinnerItemAdapter(getContext(), simpleItems);
        Spinner spinner = new Spinner(getContext());
        spinner.setBackgroundResource(R.drawable.btn_border_round_gray);
        // Giving the Spinner the group id, rather than an option id, is what lets the other
        // methods look it up.
        spinner.setId(groupId);
        spinner.setAdapter(spinnerItemAdapter);
        layout.addView(spinner, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if(hasTextInput)
            addTextInput(layout, groupId);
        // Safe to cast only because addView above already attached params of this type; the margin
        // changes take effect because they edit that same object.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spinner.getLayoutParams();
        params.rightMargin = margin;
        params.topMargin = margin * 3;
        params.leftMargin = margin;
        params.bottomMargin = margin;
        spinner.setPadding(7,7,7,7);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any real option (position > 0) triggers onOptionChanged for the group and
                // reports the adapter's item id with true, true. The placeholder hides the text
                // input and reports the first option's id with false, null.
                if(position > 0) {
                    onOptionChanged(groupId);
                    listener.onCheckedChanged2((int) id, true, true);
                } else {
                    hideTextInput(groupId);
                    listener.onCheckedChanged2(options.get(0).getId(), false, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        addOptionView(layout);
    }

    @Override
    public String getContent() {
        StringBuilder stringBuilder = new StringBuilder();
        Spinner spinner = view.findViewById(groupId);
        if(spinner == null)
            return stringBuilder.toString();
        SimpleItem selOption = ((SimpleItem) spinner.getSelectedItem());
        if(selOption == null) {
            return stringBuilder.toString();
        } else if(selOption.id == 0) {
            return stringBuilder.toString();
        }
        stringBuilder.append(groupName)
                .append(" : ")
                .append(selOption.name)
                .append("<br>");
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
        Spinner spinner = view.findViewById(groupId);
        if(spinner == null)
            return selectedOption;
        if(options.size() > 0) {
            SimpleItem selOption = ((SimpleItem) spinner.getSelectedItem());
            if(selOption == null) {
                return selectedOption;
            } else if(selOption.id == 0) {
                return selectedOption;
            }
            for (int i = 0; i < options.size(); i++) {
                if(options.get(i).getId() == selOption.id) {
                    options.get(i).setValue(selOption.name);
                    selectedOption.add(options.get(i));
                }
            }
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
