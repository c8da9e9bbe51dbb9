package com.valdanor.pinduoduo.lego.v8.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.log.LegoLog;

/**
 * A horizontal list that, when marked nested, competes with its parent for touch gestures. On a
 * down event it asks the parent not to intercept. On each move before the list starts dragging, it
 * hands the gesture back to the parent if the move is more vertical than horizontal. It acts only
 * when nested is set, a layout manager exists and scrolls horizontally, and a parent is attached;
 * otherwise plain RecyclerView interception runs unchanged. The tracked pointer id and start
 * position are fields kept between events.
 */
class HorizontalRecyclerView extends LegoPDDRecyclerView {

    /**
     * Id of the pointer whose moves are measured; it is -1 until the first down event.
     */
    private int activePointerId = -1;

    /**
     * Position, rounded to whole pixels, where the tracked pointer went down. It is not updated on
     * move, so each move is compared with the start of the gesture.
     */
    private int lastX, lastY;
    private boolean nested;

    public HorizontalRecyclerView(Context context) {
        this(context, null);
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set by the owning list view. While false, onInterceptTouchEvent defers entirely to
     * RecyclerView.
     */
    void setNested(boolean nested) {
        this.nested = nested;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        final int actionIndex = event.getActionIndex();
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            return super.onInterceptTouchEvent(event);
        }

        if (!nested) {
            return super.onInterceptTouchEvent(event);
        }

        if (!layoutManager.canScrollHorizontally()) {
            return super.onInterceptTouchEvent(event);
        }

        ViewParent parent = getParent();
        if (parent == null) {
            return super.onInterceptTouchEvent(event);
        }

        try {
            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A new finger becomes the tracked pointer, so later moves are measured from
                    // where it landed. The parent request is not repeated here.
                    activePointerId = event.getPointerId(actionIndex);
                    // Adding 0.5 before the int cast rounds non-negative coordinates to the
                    // nearest pixel, e.g. 10.6 becomes 11.
                    lastX = (int) (event.getX(actionIndex) + 0.5f);
                    lastY = (int) (event.getY(actionIndex) + 0.5f);
                    break;

                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    lastX = (int) (event.getX() + 0.5f);
                    lastY = (int) (event.getY() + 0.5f);
                    // Claims the gesture up front. The parent gets it back only if a later move
                    // proves mostly vertical.
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    // The tracked pointer is not part of this event, so no decision is made and
                    // the event is not intercepted.
                    if (pointerIndex < 0) {
                        return false;
                    }
                    final int x = (int) (event.getX(pointerIndex) + 0.5f);
                    final int y = (int) (event.getY(pointerIndex) + 0.5f);
                    // 1 = dragging
                    if (getScrollState() != 1) {
                        // a mostly vertical move hands the gesture back to the parent
                        final int dx = x - lastX;
                        final int ady = Math.abs(y - lastY);
                        final int adx = Math.abs(dx);
                        // Example: a move from (100,100) to (104,120) gives ady 20 > adx 4, so the
                        // parent may intercept. A tie keeps the gesture in this list.
                        if (ady > adx) {
                            parent.requestDisallowInterceptTouchEvent(false);
                        } else {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    break;
            }
            return super.onInterceptTouchEvent(event);
        } catch (Exception e) {
            // An exception while reading pointer data is logged, and the base interception result
            // is returned instead.
            LegoLog.error("HorizontalRecyclerView", NullSafeOps.safeExceptionMessage(e));
        }
        return super.onInterceptTouchEvent(event);
    }
}
