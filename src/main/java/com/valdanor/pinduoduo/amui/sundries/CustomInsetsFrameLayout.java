/*
 * A frame layout that records the left, top and right system-window insets and lets only the
 * bottom inset reach the superclass. On API 19 this happens in fitSystemWindows, and on API 20 and
 * later in onApplyWindowInsets. Both write the same array that getInsets returns. Two flags set
 * from outside change input handling: disableTouch drops touch events, and while intercept is
 * false a back-key press is consumed after notifying the resize listener. Size changes go to the
 * size-changed listener after super has handled them.
 */
package com.valdanor.pinduoduo.amui.sundries;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;

import com.valdanor.pinduoduo.amui.flexibleview.FlexibleFrameLayout;

public class CustomInsetsFrameLayout extends FlexibleFrameLayout {
    /**
     * Slots 0, 1 and 2 hold left, top and right. Slot 3 is never written here, so it stays 0.
     */
    private int insets[] = new int[4];
    private boolean disableTouch;
    private boolean intercept;
    private ResizeListener resizeListener;
    private SizeChangedListener sizeChangedListener;

    public CustomInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // While intercept is false, a back-key press is swallowed before the IME sees it.
        if (!this.intercept) {
            // Only the down event is matched, so the back key's up event still goes on to super.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (this.resizeListener != null) {
                    this.resizeListener.onResize();
                }
                return true;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With touch disabled, the short-circuit means super is never called, so no child gets the
        // event and false is returned.
        return !this.disableTouch && super.dispatchTouchEvent(ev);
    }

    protected final boolean fitSystemWindows(Rect insets) {
        // KITKAT is 19 and KITKAT_WATCH is 20, so this runs only on API 19. The Rect is changed in
        // place, so super sees only the bottom inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            this.insets[0] = insets.left;
            this.insets[1] = insets.top;
            this.insets[2] = insets.right;
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }
        return super.fitSystemWindows(insets);
    }

    public final int[] getInsets() {
        // This is the live array, not a copy. It reads zeros until an inset callback has run.
        return this.insets;
    }

    public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Below API 20 the insets come back unchanged and super is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            this.insets[0] = insets.getSystemWindowInsetLeft();
            this.insets[1] = insets.getSystemWindowInsetTop();
            this.insets[2] = insets.getSystemWindowInsetRight();
            insets = super.onApplyWindowInsets(insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom()));
        }
        return insets;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.sizeChangedListener != null) {
            this.sizeChangedListener.onSizeChanged2(w, h, oldw, oldh);
        }
    }

    public void setDisableTouch(boolean disable) {
        this.disableTouch = disable;
    }

    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    public void setOnResizeListener(ResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }

    public void setOnSizeChangedListener(SizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }

    public interface ResizeListener {
        void onResize();
    }

    public interface SizeChangedListener {
        void onSizeChanged2(int w, int h, int oldw, int oldh);
    }
}
