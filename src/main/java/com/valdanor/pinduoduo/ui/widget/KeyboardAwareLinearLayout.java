/*
 * Reports keyboard visibility to an optional listener by comparing the view's current height with
 * the height offered in each new measure pass, and then measures as a normal LinearLayout.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class KeyboardAwareLinearLayout extends LinearLayout {
    /**
     * Optional; when none is set, onMeasure only measures.
     */
    private OnKeyboardListener keyboardListener;

    public interface OnKeyboardListener {
        void onKeyboardVisibilityChanged(boolean shown);
    }

    public KeyboardAwareLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public KeyboardAwareLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        int height = getHeight();
        OnKeyboardListener onKeyboardListener = this.keyboardListener;
        if (onKeyboardListener != null) {
            // A height spec smaller than the current height is read as the keyboard being shown;
            // for example, a view 1800 px tall offered 1000 reports true. The listener is called
            // on every measure pass, whether or not anything changed, and the first pass reports
            // false because the height is still 0.
            if (height > size) {
                onKeyboardListener.onKeyboardVisibilityChanged(true);
            } else {
                onKeyboardListener.onKeyboardVisibilityChanged(false);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnKeyboardListener(OnKeyboardListener onKeyboardListener) {
        this.keyboardListener = onKeyboardListener;
    }
}
