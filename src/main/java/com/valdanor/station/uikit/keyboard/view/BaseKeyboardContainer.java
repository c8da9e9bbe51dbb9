/*
 * Declares the contract for custom on-screen keyboard containers built on FrameLayout. Subclasses
 * bind a KeyboardEditText, may offer a quick-fill entry for a mobile number, accept a custom
 * editor-action listener, switch keyboard modes and relabel the last key. This class keeps no
 * state, and both constructors take an AttributeSet, so subclasses are built with attributes, as
 * when inflated from XML.
 */
package com.valdanor.station.uikit.keyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valdanor.station.uikit.keyboard.CustomEditorActionListener;
import com.valdanor.station.uikit.keyboard.KeyboardEditText;

public abstract class BaseKeyboardContainer extends FrameLayout {
    public BaseKeyboardContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public BaseKeyboardContainer(Context context, AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置关联的EditText
     * @param editText
     */
    public abstract void setEditText(KeyboardEditText editText);

    /**
     * 是否需要将手机快速填入到数字键盘上
     * @param customTitle
     */
    public abstract void setMobileFastSelect(String customTitle);

    /**
     * 设置焦点切换时自定义键盘展示隐藏逻辑
     * @param listener
     */
    public abstract void setOnEditorActionCustomListener(CustomEditorActionListener listener);

    /**
     * 支持键盘模式切换
     */
    public abstract void setKeyboardMode(int mode);

    /**
     * 设置last key的文案
     * @param text
     */
    public abstract void setDoneString(String text);
}
