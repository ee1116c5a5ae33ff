/*
 * Shows each option of a group as a bordered multi-line Persian text field in a vertical layout,
 * and reports edits to an OptionGroupListener. getView calls buildView, which creates one field
 * per option and gives it the option's id. validate, getContent and getSelectedOption later look
 * those fields up in the inherited view by that id and read their text. Options must be added
 * through addOption before getView, because fields exist only for the options present when it
 * runs.
 */
package com.talsatra.app.talsatra.form.option;

import android.animation.LayoutTransition;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

public class MultiLineTextGroup extends OptionGroupView implements OptionGroup {
    /**
     * Set by the constructor and cleared to null once the view is detached from its window.
     */
    private OptionGroupListener listener;

    public MultiLineTextGroup(Context context, OptionGroupListener listener) {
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
     * Passes when there are no options or the group is not required. Otherwise it passes at the
     * first non-empty field in option order. A field that can't be found fails at once, with no
     * toast, even if a later field is filled. Example: A empty and B "x" passes at B; both empty
     * shows the toast and returns false.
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
        // With more than one option, a fixed phrase fills the first slot of the message; with one
        // option that slot stays empty.
        String optionsNmae = "";
        if(options.size() > 1)
            optionsNmae = "یکی از موارد";
        UiHelper.showToast(getContext(), String.format("پر کردن %s %s الزامی است.",optionsNmae, groupName));
        return false;
    }

    /**
     * Every call creates new, empty fields, so text typed into a previous build is not carried
     * over.
     */
    public void buildView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Only DISAPPEARING is disabled, so removed children vanish at once while added ones still
        // animate.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layout.setLayoutTransition(layoutTransition);
        for (final Option option : options) {
            PersianText perText = new PersianText(getContext());
            perText.setId(option.getId());
            perText.setPadding(7, 7, 7, 7);
            perText.setTextSize(13);
            perText.setHint(option.getLabel());
            perText.setMaxLines(8);
            perText.setGravity(Gravity.TOP | Gravity.RIGHT);
            // Tells the keyboard to show no action on Enter, so Enter can break lines in this
            // multi-line field.
            perText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            perText.setBackgroundResource(R.drawable.background_border_gray);
            perText.setMinHeight(170);
            layout.addView(perText);
            if(option.hasTextInput())
                addTextInput(layout, option.getId());
            // The cast relies on the addView above having given the field default LinearLayout
            // params; before it, getLayoutParams would return null.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) perText.getLayoutParams();
            params.bottomMargin = margin * 2;
            params.topMargin = margin * 2;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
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
                    // Clearing the field hides its linked text input and reports (id, false,
                    // null). Any other text reports (id, true, text) and then calls
                    // onOptionChanged.
                    if (text == null || text.equalsIgnoreCase("")) {
                        hideTextInput(option.getId());
                        listener.onCheckedChanged2(option.getId(), false, null);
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
