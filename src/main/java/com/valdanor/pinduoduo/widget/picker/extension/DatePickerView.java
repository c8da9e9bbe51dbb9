package com.valdanor.pinduoduo.widget.picker.extension;

import android.content.Context;
import android.util.AttributeSet;

import com.valdanor.pinduoduo.widget.picker.core.BaseDatePickerView;

/**
 * The date picker that screens put in their layouts.
 */
public class DatePickerView extends BaseDatePickerView {

    public DatePickerView(Context context) {
        super(context);
    }

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
