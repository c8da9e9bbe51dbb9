package com.valdanor.pinduoduo.widget.picker.listener;

/**
 * <p>
 * 联动WheelView滑动监听器
 * </p>
 */
public interface OnMultiWheelChangedListener<T> {
    /**
     * 滑动监听
     *
     * @param leftIndex   第一WheelView索引
     * @param leftValue   第一WheelView选项文字
     * @param rightIndex  第二WheelView索引
     * @param rightValue  第二WheelView选项文字
     * @param bottomIndex 第三WheelView索引
     * @param bottomValue 第三WheelView选项文字
     */
    void onWheelChanged(int leftIndex, T leftValue, int rightIndex, T rightValue, int bottomIndex, T bottomValue);
}
