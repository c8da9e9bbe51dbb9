package com.valdanor.pinduoduo.widget.picker.core;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.valdanor.pinduoduo.widget.picker.listener.OnDateSelectedListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Three wheels side by side, year, month and day, starting at today. The day wheel always holds
 * the days of the shown month, so 31 March turned to April shows 30 April. Month and day count
 * from 1.
 */
public class BaseDatePickerView extends LinearLayout {

    private final NumberPicker yearWheel;
    private final NumberPicker monthWheel;
    private final NumberPicker dayWheel;
    private OnDateSelectedListener selectedListener;

    public BaseDatePickerView(Context context) {
        this(context, null);
    }

    public BaseDatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        Calendar today = Calendar.getInstance();
        yearWheel = addWheel(1970, 2100, today.get(Calendar.YEAR));
        monthWheel = addWheel(1, 12, today.get(Calendar.MONTH) + 1);
        dayWheel = addWheel(1, today.getActualMaximum(Calendar.DAY_OF_MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    private NumberPicker addWheel(int min, int max, int value) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setValue(value);
        wheel.setWrapSelectorWheel(false);
        wheel.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        wheel.setOnValueChangedListener((picker, oldVal, newVal) -> onWheelChanged());
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    private void onWheelChanged() {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(yearWheel.getValue(), monthWheel.getValue() - 1, 1);
        dayWheel.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
        int year = getSelectedYear();
        int m = getSelectedMonth();
        int day = getSelectedDay();
        Date date = getSelectedDate();
        if (selectedListener != null) {
            selectedListener.onDateSelected(this, year, m, day, date);
        }
    }

    public void setSelectedYear(int year) {
        yearWheel.setValue(year);
        onWheelChanged();
    }

    public void setSelectedMonth(int month) {
        monthWheel.setValue(month);
        onWheelChanged();
    }

    public void setSelectedDay(int day) {
        dayWheel.setValue(day);
        onWheelChanged();
    }

    public int getSelectedYear() {
        return yearWheel.getValue();
    }

    public int getSelectedMonth() {
        return monthWheel.getValue();
    }

    public int getSelectedDay() {
        return dayWheel.getValue();
    }

    /** The shown date at midnight. */
    public Date getSelectedDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(getSelectedYear(), getSelectedMonth() - 1, getSelectedDay());
        return c.getTime();
    }

    /** Size of the wheels' text, in sp when {@code sp} is true, else in px. */
    public void setTextSize(float size, boolean sp) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        float px = sp ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()) : size;
        yearWheel.setTextSize(px);
        monthWheel.setTextSize(px);
        dayWheel.setTextSize(px);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        selectedListener = listener;
    }
}
