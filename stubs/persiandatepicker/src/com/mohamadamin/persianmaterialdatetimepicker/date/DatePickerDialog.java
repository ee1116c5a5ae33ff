package com.mohamadamin.persianmaterialdatetimepicker.date;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

/**
 * Stand-in for DatePickerDialog of the PersianMaterialDateTimePicker library (com.mohamadamin),
 * which Maven Central does not serve. Written for this project from its callers
 * (SubmitCheckFragment, SubmitReceiptFragment, DateOptionGroup, both RegisterFragments): a framework
 * DialogFragment (callers show it on Activity.getFragmentManager()) with three NumberPickers for a
 * Jalali year, month and day, and an OK button that hands the picked date to the listener, the
 * month 0-based as the callers expect.
 */
public class DatePickerDialog extends DialogFragment {

    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    private static final int MIN_YEAR = 1300;
    private static final int MAX_YEAR = 1500;

    private OnDateSetListener callBack;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;
    private PersianCalendar maxDate;

    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.callBack = callBack;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        return dialog;
    }

    /**
     * No later date can be picked.
     */
    public void setMaxDate(PersianCalendar calendar) {
        maxDate = calendar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout pickers = new LinearLayout(getActivity());
        pickers.setOrientation(LinearLayout.HORIZONTAL);

        NumberPicker.OnValueChangeListener limitDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                applyLimits();
            }
        };
        yearPicker = addPicker(pickers, MIN_YEAR, MAX_YEAR, year);
        yearPicker.setOnValueChangedListener(limitDays);
        monthPicker = addPicker(pickers, 0, 11, monthOfYear);
        monthPicker.setDisplayedValues(MONTHS);
        monthPicker.setOnValueChangedListener(limitDays);
        dayPicker = addPicker(pickers, 1, 31, dayOfMonth);
        applyLimits();
        root.addView(pickers);

        Button ok = new Button(getActivity());
        ok.setText("تایید");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                year = yearPicker.getValue();
                monthOfYear = monthPicker.getValue();
                dayOfMonth = dayPicker.getValue();
                if (callBack != null) {
                    callBack.onDateSet(DatePickerDialog.this, year, monthOfYear, dayOfMonth);
                }
                dismiss();
            }
        });
        root.addView(ok);
        return root;
    }

    private NumberPicker addPicker(LinearLayout row, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        row.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    /**
     * Fits the month and day ranges to the picked year and month and to the max date; each
     * picker keeps its value inside its new range.
     */
    private void applyLimits() {
        int lastYear = maxDate != null ? maxDate.getPersianYear() : MAX_YEAR;
        yearPicker.setMaxValue(lastYear);
        int y = yearPicker.getValue();
        boolean lastYearPicked = maxDate != null && y == lastYear;
        monthPicker.setMaxValue(lastYearPicked ? maxDate.getPersianMonth() : 11);
        int m = monthPicker.getValue();
        int days = m < 6 ? 31 : m < 11 ? 30 : PersianCalendar.isPersianLeapYear(y) ? 30 : 29;
        if (lastYearPicked && m == maxDate.getPersianMonth()) {
            days = maxDate.getPersianDay();
        }
        dayPicker.setMaxValue(days);
    }
}
