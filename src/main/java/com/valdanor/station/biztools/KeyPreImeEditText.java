/*
 * An editable text field that dismisses a bound popup window when the back key reaches it before
 * the input method.
 */
package com.valdanor.station.biztools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.PopupWindow;

import com.valdanor.station.uikit.keyboard.StationKeyboardEditText;

/**
 * 监听返回键，关闭绑定的popupwindow
 */
public class KeyPreImeEditText extends StationKeyboardEditText {

    private PopupWindow popupWindow2;

    public KeyPreImeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KeyPreImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (popupWindow2 != null) {
            // The event is still passed to super afterwards, so the key is handled as it would be
            // without a popup.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                popupWindow2.dismiss();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Pass null to stop dismissing on back.
     */
    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow2 = popupWindow;
    }
}
