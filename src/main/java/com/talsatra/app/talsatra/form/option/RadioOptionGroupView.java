/*
 * Shows the options as one RadioGroup of PersianRadio buttons whose ids are the option ids, with
 * dividers and optional text inputs between them. When a button is checked, every option's text
 * input is hidden, the base view is told which id changed, and the listener is notified. validate,
 * getContent and getSelectedOption find each button by option id inside the built view, so they
 * rely on getView having run and on ids being unique there.
 */
package com.talsatra.app.talsatra.form.option;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talsatra.app.talsatra.core.component.persian.PersianRadio;
import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.option.OptionGroup;
import com.talsatra.app.talsatra.option.OptionGroupListener;
import com.talsatra.app.talsatra.option.OptionGroupView;
import com.talsatra.app.talsatra.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class RadioOptionGroupView extends OptionGroupView implements OptionGroup {

    /**
     * Built in buildOptionViews and given the group id, separate from the option ids its buttons
     * use.
     */
    private RadioGroup radioGroup;

    /**
     * Set to null on detach. Calls made after that would dereference null.
     */
    private OptionGroupListener callback;

    public RadioOptionGroupView(Context context, OptionGroupListener callback) {
        super(context);
        this.callback = callback;
    }


    /**
     * Hides the text input of every option that has one, then hands the checked id to
     * onOptionChanged. The order means the hiding happens before the base view acts on the choice.
     */
    private void selectOption(int selectedId) {
        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            if (option.hasTextInput())
                hideTextInput(option.getId());
        }
        onOptionChanged(selectedId);
    }


    @Override
    protected void onValueChanged(int opId, int qty) {
        callback.onValueChanged(opId, qty);
        Log.e("Item", opId + " >>> " + qty);
    }


    @Override
    public void addOption(Option op) {
        options.add(op);
    }


    @Override
    public boolean validate() {
        // An empty or optional group passes. A required group passes once any button is checked.
        if (options.size() < 1)
            return true;

        if (!required) {
            return true;
        }

        for (Option op : options) {
            PersianRadio opView = view.findViewById(op.getId());

            // A button that is not found makes validate return true at once, before later options
            // are checked.
            if (opView == null)
                return true;

            if (opView.isChecked())
                return true;

        }

        // The phrase is added only for groups with more than one option.
        String name = options.size() > 1 ? "یکی از موارد" : "";

        UiHelper.showToast(getContext(), String.format("پر کردن %s %s الزامی است.", name, groupName));
        return false;
    }


    public void buildOptionViews() {
        LinearLayout containerOption = new LinearLayout(getContext());
        containerOption.setOrientation(LinearLayout.VERTICAL);

        radioGroup = new RadioGroup(getContext());
        radioGroup.setId(groupId);

        LayoutTransition layoutTransition = new LayoutTransition();
        // Only the disappearing animation is turned off, so hidden inputs drop out at once while
        // other changes still animate.
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        radioGroup.setLayoutTransition(layoutTransition);

        for (int i = 0; i < options.size(); i++) {
            final Option option = options.get(i);
            RadioButton opView = new PersianRadio(getContext());
            opView.setId(option.getId());
            opView.setText(option.getLabel());
            opView.setTextSize(13);
            radioGroup.addView(opView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RadioGroup.LayoutParams param = (RadioGroup.LayoutParams) opView.getLayoutParams();
            param.rightMargin = margin;
            param.topMargin = margin;
            param.leftMargin = margin;
            param.bottomMargin = margin;

            opView.setLayoutParams(param);

            // Inputs and dividers sit inside the RadioGroup next to the buttons. With three
            // options, two dividers are added.
            if (option.hasTextInput())
                addTextInput(radioGroup, option.getId());

            if (i < options.size() - 1)
                addDivider(radioGroup);
        }

        // RadioGroup passes the checked button's id, which here equals the option id.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.e("Radio", checkedId + " < < < < ");
                selectOption(checkedId);
                callback.onCheckedChanged2(checkedId, true, true);
            }
        });

        containerOption.addView(radioGroup);

        addOptionView(containerOption);
    }

    @Override
    public String getContent() {
        StringBuilder result = new StringBuilder();
        for (Option op : options) {
            PersianRadio opView = view.findViewById(op.getId());

            if (opView == null) continue;

            if (opView.isChecked()) {
                // Each checked option adds "title : label<br>".
                result.append(op.getTitle()).append(" : ").append(op.getLabel()).append("<br>");
            }
        }

        return result.toString();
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
        List<Option> items = new ArrayList<>();
        for (Option op : options) {
            PersianRadio opView = view.findViewById(op.getId());

            if (opView == null) continue;

            if (opView.isChecked()) {
                if(op.hasTextInput())
                    Log.e("Count ", getOptionValue(op.getId()) + " >> > > ");
                // A checked option's value is set to true on the shared Option object before it is
                // returned.
                op.setValue(true);
                items.add(op);
            }
        }

        return items;
    }

    @Override
    public View getView() {
        // Builds the views on each call, then returns the base view.
        buildOptionViews();
        return view;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        callback = null;
    }

    @Override
    public void setGroupInfo(Option group) {
        super.setGroupInfo(group);
    }


}
