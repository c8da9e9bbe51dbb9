package com.valdanor.pinduoduo.widget.picker.listener;

import com.valdanor.pinduoduo.widget.picker.core.BaseDatePickerView;

import java.util.Date;

/**
 * 日期变更监听
 */
public interface OnDateChangedListener {
    /**
     * 日期变更监听
     *
     * @param obj        触发变更的View
     * @param year       选中的年
     * @param month      选中的月
     * @param day        选中的日
     * @param dateStr    选中的日期
     */
    void onDateChanged(BaseDatePickerView obj, int year, int month, int day, Date dateStr);
}
