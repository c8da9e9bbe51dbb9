/*
 * Swipe-to-refresh layout that stops intercepting a gesture once it turns mostly horizontal, so
 * horizontally scrolling children keep that gesture. All other gestures go to the standard
 * interception.
 */
package com.valdanor.station;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Set once a gesture is judged horizontal, and cleared on each down, up or cancel.
     */
    private boolean isDragging;
    private float downX;
    private float downY;
    /**
     * Scaled touch slop in pixels from ViewConfiguration; horizontal travel must exceed it.
     */
    private int touchSlop;

    public MySwipeRefreshLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // The codes are MotionEvent actions: 0 is down, 1 up, 2 move and 3 cancel.
        if (action != 0) {
            if (action != 1) {
                if (action == 2) {
                    if (this.isDragging) {
                        return false;
                    }
                    float y = motionEvent.getY();
                    float abs = Math.abs(motionEvent.getX() - this.downX);
                    float abs2 = Math.abs(y - this.downY);
                    // a mostly horizontal move is left to the child views
                    if (abs > ((float) this.touchSlop) && abs > abs2) {
                        this.isDragging = true;
                        return false;
                    }
                } else if (action == 3) {
                    this.isDragging = false;
                }
            } else {
                this.isDragging = false;
            }
        } else {
            this.downY = motionEvent.getY();
            this.downX = motionEvent.getX();
            this.isDragging = false;
        }
        return super.onInterceptTouchEvent(motionEvent);
    }
}
