/*
 * Gives each option a row with a button and a read-only text field, where the button opens a
 * Persian date picker. The date picked in the picker is written into the field. The field's text
 * watcher then reports the date string to the listener. The field's id is the option id, so
 * validate, getContent and getSelectedOption read the dates back with view.findViewById after
 * getView has built the rows.
 */
package com.talsatra.app.talsatra.form.option;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.talsatra.app.talsatra.R;
import com.talsatra.app.talsatra.option.Option;
import com.talsatra.app.talsatra.option.OptionGroup;
import com.talsatra.app.talsatra.option.OptionGroupListener;
import com.talsatra.app.talsatra.option.OptionGroupView;
import com.talsatra.app.talsatra.util.UiHelper;
import com.talsatra.app.talsatra.core.component.persian.PersianButton;
import com.talsatra.app.talsatra.core.component.persian.PersianText;
import com.talsatra.app.talsatra.view.activity.ActivityMain;
import com.google.android.material.textfield.TextInputLayout;
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.List;

public class DateOptionGroup extends OptionGroupView implements OptionGroup {
    /**
     * Set to null in onDetachedFromWindow.
     */
    private OptionGroupListener listener;

    public DateOptionGroup(Context context, OptionGroupListener listener) {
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
        if (!required) {
            return true;
        }

        if (options.size() < 1) {
            return true;
        }

        // Valid as soon as any date field has a value
        for (Option option : options) {

            final PersianText dateInput = view.findViewById(option.getId());
            // A missing field, for example before getView has built the rows, makes the required
            // group pass.
            if (dateInput == null) {
                return true;
            }

            // Empty or null text counts as not filled, so the loop moves on to the next option.
            if (dateInput.getText() != null && !dateInput.getText().toString().equals("")) {
                return true;
            }
        }

        // The extra phrase appears only when there are several date fields; groupName comes from
        // setGroupInfo.
        String text = options.size() > 1 ? "یکی از موارد" : "";
        UiHelper.showToast(getContext(), String.format("پر کردن %s %s الزامی است.", text, groupName));

        return false;
    }

    public void buildView() {
        LinearLayout rootView = new LinearLayout(getContext());
        rootView.setOrientation(LinearLayout.VERTICAL);
        for (final Option option : options) {

            // Horizontal row with weight sum 10; the weights set further down give the button 2
            // parts and the field 8.
            final LinearLayout verticalLayout = new LinearLayout(getContext());
            verticalLayout.setOrientation(LinearLayout.HORIZONTAL);
            verticalLayout.setWeightSum(10);

            TextInputLayout inputLayout = new TextInputLayout(getContext());
            PersianButton btn = new PersianButton(getContext());

            final PersianText input = new PersianText(getContext());
            input.setId(option.getId());
            input.setHint(option.getLabel());
            // Disabled so the text can only come from the picker; setText from code still fires
            // the watcher added below.
            input.setEnabled(false);
            input.setTextSize(13);
            input.setPadding(7, 7, 7, 7);
            // Wrapping the field in a TextInputLayout lets its hint float above the text.
            inputLayout.addView(input, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            btn.setText(getContext().getString(R.string.select_date));
            btn.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            btn.setBackgroundResource(R.drawable.file_option_background);
            btn.setTextSize(13);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The picker opens on today's Persian year, month and day.
                    com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar now = new com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar();
                    DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                            // monthOfYear is zero-based, hence the +1, so month 0 is written as 1;
                            // parts are not zero-padded.
                            String date = String.format("%s/%s/%s", year, monthOfYear + 1, dayOfMonth);
                            input.setText(date);
                        }
                    }, now.getPersianYear(), now.getPersianMonth(), now.getPersianDay());

                    // The context must be an ActivityMain, otherwise this cast throws when the
                    // button is pressed.
                    dpd.show(((ActivityMain) getContext()).getFragmentManager(), "DatePickerDialog");
                }
            });


            // Width 0 for both children means the weights alone split the row width.
            verticalLayout.addView(btn, 0, ViewGroup.LayoutParams.WRAP_CONTENT);
            verticalLayout.addView(inputLayout, 0, ViewGroup.LayoutParams.WRAP_CONTENT);

            rootView.addView(verticalLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            if (option.hasTextInput()) {
                // The optional count field sits under the whole row rather than inside it.
                addTextInput(rootView, option.getId());
            }


            // Both params are LinearLayout.LayoutParams because the views were added to a
            // LinearLayout just above.
            LinearLayout.LayoutParams inputLayoutParams = (LinearLayout.LayoutParams) inputLayout.getLayoutParams();
            inputLayoutParams.weight = 8;

            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) btn.getLayoutParams();
            // The margin is applied only to the button.
            p.rightMargin = p.topMargin = p.leftMargin = p.bottomMargin = dividerMargin;
            p.weight = 2;

            inputLayout.setLayoutParams(inputLayoutParams);
            btn.setLayoutParams(p);

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs on every text change, including each date set by the picker; the
                    // listener always gets true as the flag and the current text as the value.
                    DateOptionGroup.this.onOptionChanged(option.getId());
                    listener.onCheckedChanged2(option.getId(), true, s.toString());
                }
            });


        }

        addOptionView(rootView);
    }

    @Override
    public String getContent() {
        StringBuilder content = new StringBuilder();
        for (Option option : options) {

            final PersianText dateInput = view.findViewById(option.getId());
            if (dateInput != null) {
                if (dateInput.getText() != null && !dateInput.getText().toString().equals("")) {
                    // Each filled field adds "title - label : date<br>"; empty fields add nothing.
                    content.append(option.getTitle()).append(" - ").append(option.getLabel()).append(" : ").append(dateInput.getText()).append("<br>");
                }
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
        return options;
    }

    @Override
    public List<Option> getSelectedOption() {
        List<Option> selectedOptions = new ArrayList<>();
        for (Option option : options) {
            final PersianText dateInput = view.findViewById(option.getId());
            if (dateInput != null && dateInput.getText() != null && !dateInput.getText().toString().equals("")) {
                // The option's value becomes the date text as written by the picker; empty fields
                // are skipped and keep their previous value.
                option.setValue(dateInput.getText().toString());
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
