/*
 * Contract for any wheel picker option that supplies its own display text.
 */
package com.valdanor.pinduoduo.widget.picker.wheel;

/**
 * 滚轮选项的文本接口
 */
public interface WheelTextSource {
    public String getText();
}
