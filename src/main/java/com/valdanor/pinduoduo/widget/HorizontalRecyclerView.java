/*
 * Keeps a horizontally scrolling RecyclerView in charge of its gestures inside a scrolling parent.
 * On touch down it stops the parent from intercepting. On moves before dragging starts, it
 * compares the movement since the down point and hands the gesture back to the parent when that
 * movement is more vertical than horizontal. The default interception is used instead when there
 * is no layout manager, no horizontal scrolling or no parent, or when the AB flag is off.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_base_ui.widget.PDDRecyclerView;

/**
 * 横向RecyclerView，用于处理嵌套滑动问题
 */
public class HorizontalRecyclerView extends PDDRecyclerView {
    /**
     * Position of the tracked pointer at its down event, rounded to whole pixels; moves are
     * measured against it, not against the previous move.
     */
    private int lastX;
    private int lastY;
    /**
     * Pointer whose movement is tracked; -1 until the first down event.
     */
    private int activePointerId = -1;

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        final int actionIndex = e.getActionIndex();
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            return super.onInterceptTouchEvent(e);
        }

        if (!AbTest.instance().isFlowControl("ab_h_rv_enable_4910", true)) {
            return super.onInterceptTouchEvent(e);
        }

        if (!layoutManager.canScrollHorizontally()) {
            return super.onInterceptTouchEvent(e);
        }

        ViewParent parent = getParent();
        if (parent == null) {
            return super.onInterceptTouchEvent(e);
        }

        try {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    activePointerId = e.getPointerId(0);
                    // Adding 0.5 before the cast rounds non-negative coordinates to the nearest
                    // pixel, e.g. 12.6 becomes 13.
                    lastX = (int) (e.getX() + 0.5f);
                    lastY = (int) (e.getY() + 0.5f);

                    parent.requestDisallowInterceptTouchEvent(true);
                    return super.onInterceptTouchEvent(e);
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A newly added finger becomes the tracked pointer, and the reference point
                    // moves to it.
                    activePointerId = e.getPointerId(actionIndex);
                    lastX = (int) (e.getX(actionIndex) + 0.5f);
                    lastY = (int) (e.getY(actionIndex) + 0.5f);
                    return super.onInterceptTouchEvent(e);
                }
                case MotionEvent.ACTION_MOVE: {
                    final int index = e.findPointerIndex(activePointerId);
                    // The tracked pointer is not in this event, so the move is not intercepted.
                    if (index < 0) {
                        return false;
                    }

                    final int x = (int) (e.getX(index) + 0.5f);
                    final int y = (int) (e.getY(index) + 0.5f);
                    if (getScrollState() != SCROLL_STATE_DRAGGING) {
                        int dx = x - lastX;
                        int dy = y - lastY;
                        // Example: dx = 3 and dy = 10 let the parent intercept and scroll
                        // vertically, while dx = 10 and dy = 3 keep the gesture here. Once
                        // dragging has begun, the choice is not revisited.
                        if (Math.abs(dy) > Math.abs(dx)) {
                            parent.requestDisallowInterceptTouchEvent(false);
                        } else {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        //父控件可以拦截了，就直接调用父类的拦截逻辑决定是否需要拦截。
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return super.onInterceptTouchEvent(e);
        } catch (Exception ex) {
            Logger.e("HorizontalRecyclerView", NullSafeOps.safeExceptionMessage(ex));
            return super.onInterceptTouchEvent(e);
        }

    }

}
