/*
 * LinearLayout that dims itself to 60% alpha while pressed and returns to full alpha when the
 * touch ends or is cancelled.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * <p>
 * Description 添加点击效果 通用
 */
public class LinearLayoutCellClickAlpha extends LinearLayout {

    public LinearLayoutCellClickAlpha(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutCellClickAlpha(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 添加点击的渐变效果
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Move and other actions leave the alpha as it is, so the view stays dimmed until an up or
        // cancel event arrives.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setAlpha(1f);
                break;
            case MotionEvent.ACTION_DOWN:
                setAlpha(0.6f);
                break;
        }
        // Always delegates, so child views and click handling still receive every event.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
