/*
 * Records which view from a caller-supplied list lies under the finger during a gesture, then
 * passes every event on to the pull-to-refresh frame unchanged. The recorded view is cleared on up
 * or cancel and on detach. Callers read it through getTouchedChild.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.Iterator;
import java.util.List;

public class TouchRecordPTRFrame extends PtrFrameLayout {
    private List<View> childViews;
    private View touchedChild = null;

    public TouchRecordPTRFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchRecordPTRFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            touchedChild = null;
        } else if (childViews != null) {
            // The first view in list order whose bounds hold the point wins; if none does, the
            // previous value is kept.
            for (View v : childViews) {
                if (isTouchInView(v, ev)) {
                    touchedChild = v;
                    break;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setChildViews(List<View> childViews) {
        this.childViews = childViews;
    }

    public View getTouchedChild() {
        return touchedChild;
    }

    private boolean isTouchInView(View view, MotionEvent ev) {
        int rawX = (int) ev.getRawX();
        int rawY = (int) ev.getRawY();
        int[] locations = new int[2];
        view.getLocationOnScreen(locations);
        int left = locations[0];
        int top = locations[1];
        // Compares screen coordinates and excludes the edges: a 50 by 40 view at (100, 200)
        // matches x 101 to 149 and y 201 to 239.
        return rawX > left && rawX < left + view.getWidth() && rawY > top && rawY < top + view.getHeight();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        childViews = null;
        touchedChild = null;
    }
}
