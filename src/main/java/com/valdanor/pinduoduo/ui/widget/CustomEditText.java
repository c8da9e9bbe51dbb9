/*
 * Inside a ScrollView, keeps the ScrollView from taking over a touch once the text fills the
 * visible lines, so the field can scroll its own text. onAttachedToWindow finds the nearest
 * ScrollView ancestor, onMeasure works out how many lines fit, and onTouchEvent compares the line
 * count with that figure on each press.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ScrollView;

public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ScrollView parentScrollView;
    /**
     * The number of lines that fit in the measured height: 200 px at a 48 px line height gives 4.
     */
    private int maxLines = 0;

    private void setParentScrollEnable(boolean isEnable) {
        if (parentScrollView != null) {
            parentScrollView.requestDisallowInterceptTouchEvent(!isEnable);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ViewParent viewParent = getParent();
        while (viewParent != null && !(viewParent instanceof ScrollView)) {
            viewParent = viewParent.getParent();
        }

        if (viewParent != null) {
            parentScrollView = (ScrollView) viewParent;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        maxLines = getMeasuredHeight() / getLineHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (parentScrollView != null) {
            // A press on a full field blocks interception, and lifting the finger allows it again.
            if (event.getAction() == MotionEvent.ACTION_DOWN && getLineCount() >= maxLines) {
                setParentScrollEnable(false);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                setParentScrollEnable(true);
            }
        }
        return super.onTouchEvent(event);
    }
}
