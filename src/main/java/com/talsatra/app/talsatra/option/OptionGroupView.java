/*
 * Base for option group views: the constructor inflates a card layout holding a title and a
 * container, and subclasses put their rows into it through addOptionView. The card is kept in
 * view, which subclasses return from getView and search for their inputs by option id. Numeric
 * count fields made by addTextInput are tracked by option id, and their edits are reported through
 * the abstract onValueChanged. setGroupInfo fills in the group id, required flag and name that
 * validation and messages read, and it also sets the card title.
 */
package com.talsatra.app.talsatra.option;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.util.JsonUtils;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.core.component.persian.PersianTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class OptionGroupView extends LinearLayout {
    protected int groupId;
    /**
     * Used directly as pixels; unlike the fields below it is not converted from dp.
     */
    protected int margin = 5;
    protected int dividerMargin = 1;
    protected int horizontalPadding = 10;
    protected int verticalPadding = 5;
    protected int innerSpacing = 3;
    protected int cardMargin = 8;
    protected int cardSpacing = 6;
    protected boolean required;
    protected String groupName;
    /**
     * Converted to pixels in the constructor; used as the divider thickness.
     */
    private int dividerHeight = 1;
    /**
     * Count fields keyed by option id; a second field for the same id replaces the first.
     */
    private SparseArray<PersianText> editTexts = new SparseArray<>();
    protected List<Option> options = new ArrayList<>();

    protected View view;
    private PersianTextView titleView;
    private LinearLayout optionContainer;

    public OptionGroupView(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        // getParent() is null while the constructor runs, so the card is inflated without a parent
        // and is not attached to this layout here.
        view = LayoutInflater.from(getContext()).inflate(R.layout.option_group_card, (ViewGroup) getParent());
        titleView = view.findViewById(R.id.groupTitleTxt);
        optionContainer = view.findViewById(R.id.optionContainer);


        // Each dp value is replaced in place by its pixel size for this screen.
        horizontalPadding = (int) UiHelper.dpToPx(context, horizontalPadding);
        verticalPadding = (int) UiHelper.dpToPx(context, verticalPadding);
        innerSpacing = (int) UiHelper.dpToPx(context, innerSpacing);
        dividerMargin = (int) UiHelper.dpToPx(context, dividerMargin);
        dividerHeight = (int) UiHelper.dpToPx(context, dividerHeight);
        cardMargin = (int) UiHelper.dpToPx(context, cardMargin);
        cardSpacing = (int) UiHelper.dpToPx(context, cardSpacing);
    }

    protected void addOptionView(View view) {
        optionContainer.addView(view);
    }

    /**
     * Options without a count field report 1; otherwise the field text is parsed by
     * JsonUtils.parseIntOrZero.
     */
    protected int getOptionValue(int optionId) {
        PersianText et = editTexts.get(optionId);
        if (et != null) {
            return JsonUtils.parseIntOrZero(et.getText().toString());
        }
        return 1;
    }

    protected abstract void onValueChanged(int optionId, int value);

    /**
     * Adds a hidden numeric "count" field under an option and reports its value through
     * onValueChanged on every edit.
     */
    protected void addTextInput(ViewGroup parent, final int optionId) {
        PersianText et = new PersianText(getContext());
        et.setPadding(28, 14, 28, 14);
        et.setSingleLine(true);
        et.setTextSize(13);
        et.setHint("تعداد");
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setVisibility(View.GONE);
        et.setBackgroundResource(R.drawable.background_border_gray);
        parent.addView(et, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on each keystroke, so a subclass sees every intermediate number while the
                // user types.
                OptionGroupView.this.onValueChanged(optionId, OptionGroupView.this.getOptionValue(optionId));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) et.getLayoutParams();
        // With margin 5 the field gets 5 px top, 20 px bottom and 40 px on each side.
        p.topMargin = margin;
        p.bottomMargin = margin * 4;
        p.rightMargin = margin * 8;
        p.leftMargin = margin * 8;
        et.setLayoutParams(p);
        editTexts.put(optionId, et);
    }

    protected void addDivider(LinearLayout rootView) {
        View divider = new View(getContext());
        divider.setBackgroundResource(R.color.gray_divider);
        // The divider spans the full width and is dividerHeight pixels tall, inset by
        // dividerMargin on both sides.
        rootView.addView(divider, LayoutParams.MATCH_PARENT, dividerHeight);
        LinearLayout.LayoutParams rootViewParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
        rootViewParams.rightMargin = rootViewParams.leftMargin = dividerMargin;
        divider.setLayoutParams(rootViewParams);
    }

    /**
     * Does nothing for options that have no count field.
     */
    protected void hideTextInput(int optionId) {
        PersianText textView = (PersianText) editTexts.get(optionId);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Hook run when an option becomes selected; empty here, so nothing in this class makes a count
     * field visible.
     */
    protected void onOptionChanged(int optionId) {

    }

    /**
     * Must run before validation, which reads required and groupName, and before getContent
     * callers rely on the group id.
     */
    protected void setGroupInfo(Option parent) {
        groupId = parent.getGroupId();
        required = parent.isRequired();
        groupName = parent.getTitle();

        PersianTextView titleView = new PersianTextView(getContext());

        String groupTitle = parent.getTitle();
        // Required groups get a marker string resource appended to the title.
        if (parent.isRequired()) {
            groupTitle = groupTitle + " " + getContext().getString(R.string.require);
        }
        setTitle(groupTitle);
    }

    /**
     * Writes to the title view found in the inflated card.
     */
    protected void setTitle(String title) {
        titleView.setText(title);
    }
}
