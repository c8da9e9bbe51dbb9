package com.valdanor.pinduoduo.widget.picker.listener;

import com.valdanor.pinduoduo.widget.picker.core.BaseDatePickerView;

import java.util.Date;

/**
 * Told whenever the date shown by a date picker changes; month and day count from 1.
 */
public interface OnDateSelectedListener {
    void onDateSelected(BaseDatePickerView view, int year, int month, int day, Date date);
}
