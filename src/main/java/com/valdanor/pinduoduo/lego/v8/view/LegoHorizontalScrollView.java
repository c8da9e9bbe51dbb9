package com.valdanor.pinduoduo.lego.v8.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.facebook.yoga.YogaOverflow;

/**
 * Horizontal scroll view (the twin of LegoVerticalScrollerView) with optional clipping for hidden overflow, a switch that turns off touch
 * scrolling, and a scroll offset callback.
 */
public class LegoHorizontalScrollView extends HorizontalScrollView {
    private OnScrollChangedListener scrollListener;
    private YogaOverflow overflow;

    private boolean scrollable = true;

    public LegoHorizontalScrollView(Context context) {
        super(context);
    }

    public LegoHorizontalScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LegoHorizontalScrollView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The drawing rect includes the current scroll offset, so children are clipped to the
        // visible viewport only when overflow is HIDDEN.
        if (overflow == YogaOverflow.HIDDEN) {
            Rect rect = new Rect();
            getDrawingRect(rect);
            canvas.clipRect(rect);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is disabled the view never intercepts, so children still receive every
        // touch.
        if (!scrollable) return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Called after the superclass has updated, with the new offsets (l, t) first and the old
        // offsets after.
        if (scrollListener != null) scrollListener.onBoundsSet(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollable) return false;
        return super.onTouchEvent(ev);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    public void setOverFlow(YogaOverflow yogaOverflow) {
        overflow = yogaOverflow;
    }

    public void setScrollable(boolean flag) {
        scrollable = flag;
    }
}
