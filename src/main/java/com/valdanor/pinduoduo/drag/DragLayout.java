/*
 * A FrameLayout that can be pulled downward with one finger, following and shrinking with it,
 * while never taking events from its children. onInterceptTouchEvent stores the down point, turns
 * moves into translation and scale reported through onDrag, and on release either hands off via
 * onRelease or snaps back through setViewDefault. Nothing is tracked until setOnDragListener is
 * called.
 */
package com.valdanor.pinduoduo.drag;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DragLayout extends FrameLayout {
    private FrameLayout dragLayoutBackground;
    private boolean enabled;
    private DragListener listener;
    private boolean dragging = false;
    /**
     * Set by the first move that passes the slop test; later moves skip the test, and release
     * clears it.
     */
    private boolean moved = false;
    private boolean animating = false;
    private float downRawX = 0.0f;
    private float downRawY = 0.0f;
    private float touchSlop = 0.0f;
    private float startTranslationX = 0.0f;
    private float startTranslationY = 0.0f;
    private float deltaX = 0.0f;
    private float deltaY = 0.0f;
    private float scale = 0.0f;

    public interface DragListener {
        boolean canDrag();
        void onDrag(float scale, float deltaY);
        void onDragEnd();
        void onRelease(float scale, float translationX, float translationY);
    }

    public DragLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public DragLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Twice the platform slop, so small downward jitter does not start a drag.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        this.enabled = DragCompat.isDragEnabled(context);
    }

    /**
     * Resets alpha, translation and scale to identity, snapping at once when asked or while an
     * animation runs, otherwise animating for 150 ms and fading the optional background from the
     * current scale to opaque.
     */
    private void setViewDefault(boolean withAnimation) {
        if (!withAnimation || this.animating) {
            setAlpha(1.0f);
            setTranslationX(0.0f);
            setTranslationY(0.0f);
            setScaleX(1.0f);
            setScaleY(1.0f);
            this.scale = 1.0f;
            return;
        }
        this.animating = true;
        animate().alpha(1.0f).translationY(0.0f).translationX(0.0f).scaleX(1.0f).scaleY(1.0f).setDuration(150L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                DragLayout.this.animating = false;
            }
        }).start();
        if (this.dragLayoutBackground != null) {
            ValueAnimator animator = ObjectAnimator.ofFloat(this.dragLayoutBackground, "alpha", this.scale, 1.0f);
            animator.setDuration(150L);
            animator.start();
        }
    }

    public FrameLayout getDragLayoutBackground() {
        return this.dragLayoutBackground;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (this.listener == null) {
            return false;
        }
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked == 0) {
            this.downRawX = motionEvent.getRawX();
            this.downRawY = motionEvent.getRawY();
            this.startTranslationX = getTranslationX();
            this.startTranslationY = getTranslationY();
            // Armed only when the listener allows it and the enabled flag from the context is
            // false.
            this.dragging = this.listener.canDrag() && !this.enabled;
        } else if (actionMasked != 1) {
            if (actionMasked != 2) {
                // A second finger (ACTION_POINTER_DOWN) during a drag ends it under the same rules
                // as ACTION_UP and then disarms it.
                if (actionMasked == 5 && this.dragging && this.scale < 1.0f) {
                    float translationY = getTranslationY();
                    if (this.moved) {
                        this.moved = false;
                        // Beyond 160 px of downward travel the listener takes over via onRelease
                        // and the view is not reset.
                        if (translationY > 160.0f) {
                            this.listener.onRelease(this.scale, getTranslationX(), getTranslationY());
                            return false;
                        }
                    }
                    this.listener.onDragEnd();
                    setViewDefault(translationY < 0.0f);
                    this.dragging = false;
                }
            } else if (this.dragging && motionEvent.getPointerCount() == 1) {
                float rawX = motionEvent.getRawX();
                float downX = this.downRawX;
                this.deltaX = rawX - downX;
                float rawY = motionEvent.getRawY();
                float downY = this.downRawY;
                this.deltaY = rawY - downY;
                // The first move must go down past the slop and be steep, horizontal under half
                // the vertical: deltaY 100 allows |deltaX| up to 49.
                if (this.moved || (this.deltaY > this.touchSlop && Math.abs(this.deltaX) < Math.abs(this.deltaY) / 2.0f)) {
                    this.moved = true;
                    setTranslationY(this.startTranslationY + this.deltaY);
                    setTranslationX(this.startTranslationX + this.deltaX);
                    // deltaY 400 gives 0.75; deltaY 1200 gives 0.25, which is clamped up to 0.33.
                    this.scale = 1.0f - (Math.abs(this.deltaY) / 1600.0f);
                    if (Float.compare(this.scale, 0.33f) < 0) {
                        this.scale = 0.33f;
                    }
                    setScaleX(this.scale);
                    setScaleY(this.scale);
                    this.listener.onDrag(this.scale, this.deltaY);
                }
            } else {
                // A move with several pointers, or with no armed drag, disarms it for the rest of
                // the gesture.
                this.dragging = false;
            }
        } else if (this.dragging) {
            // ACTION_UP: same release decision, but dragging stays set until the next ACTION_DOWN
            // re-evaluates it.
            float translationY = getTranslationY();
            if (this.moved) {
                this.moved = false;
                if (translationY > 160.0f) {
                    this.listener.onRelease(this.scale, getTranslationX(), getTranslationY());
                    return false;
                }
            }
            this.listener.onDragEnd();
            setViewDefault(translationY < 0.0f);
        }
        // Never intercepting keeps events flowing to the children; the layout only transforms
        // itself.
        return false;
    }

    public void setDragLayoutBackground(FrameLayout frameLayout) {
        this.dragLayoutBackground = frameLayout;
    }

    public void setOnDragListener(DragListener dragListener) {
        this.listener = dragListener;
    }
}
