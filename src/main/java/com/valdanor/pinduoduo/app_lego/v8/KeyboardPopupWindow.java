/*
 * Detects whether the soft keyboard is open, and how tall it is, by showing a transparent popup
 * with zero width and full height over the activity. The popup's window resizes when the input
 * method appears, and each global layout pass of its content view reads the visible display frame.
 * If the gap between a computed screen height and the frame's bottom is larger than
 * minKeyboardHeight, the keyboard counts as open. The first accepted frame bottom is kept as a
 * baseline for later height estimates. Callers construct the window, optionally set a listener,
 * then call show(); the listener hears only changes between shown and hidden.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.WindowWrapperFactory;

public class KeyboardPopupWindow extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Reused buffer that each onGlobalLayout call overwrites; its contents only mean something
     * within that call.
     */
    private final Rect visibleRect = new Rect();
    /**
     * The three experiment flags are read once, when the instance is created, so a flag that
     * changes later does not affect a window that already exists.
     */
    private final boolean fixKeyboardErrorAbEnabled = AbTest.isTrue("ab_lego_fix_keyboard_error_5460", true);
    private final boolean fixKeyboardRectBottomAbEnabled = AbTest.isTrue("ab_lego_fix_keyboard_rect_R_5460", true);
    private final boolean fixKeyboardHeightForOnePlusAbEnabled = AbTest.isTrue("ab_lego_fix_keyboard_height_oneplus_5460", true);
    /**
     * Converted from dp to pixels once, when the class loads. A gap must exceed 100dp to count as
     * a keyboard, and a reported height is never below the 240dp default.
     */
    private static final int minKeyboardHeight = ScreenUtil.dip2px(100f);
    private static final int defaultKeyboardHeight = ScreenUtil.dip2px(240f);
    /**
     * Last estimated height in pixels. It is set only on visible passes and never reset on hide,
     * so while the keyboard is hidden getKeyboardHeight returns the previous value (0 before any).
     */
    private int keyboardHeight;
    private Activity activity;
    private View contentView;
    private WindowManager windowManager;
    private boolean keyboardShowing;
    private KeyboardVisibilityListener listener;
    /**
     * 0 means no baseline yet. It is set on the first accepted layout pass and never changed
     * afterwards.
     */
    private int lastRectBottom;

    public KeyboardPopupWindow(Activity activity) {
        super(activity);
        this.activity = activity;
        this.windowManager = activity.getWindowManager();
        this.contentView = new View(activity);

        setContentView(this.contentView);

        // Registered here and registered again in show(), which removes it first so there is only
        // one registration per instance.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // The transparent background and zero width keep the popup from taking any horizontal
        // space. MATCH_PARENT height lets its visible frame follow the window as the input method
        // resizes it.
        setBackgroundDrawable(new ColorDrawable(0));
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        /* these are bits which will be applied to the current window's softInputMode */
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // INPUT_METHOD_NEEDED makes the popup take part in input method layout, so the resize mode
        // above applies to its window.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // On API 23 and above, and only while the flag is on, the popup uses the attached-dialog
        // window type.
        if (AbTest.isTrue("ab_chat_fix_keyboard_input_5030", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
        }
    }

    /**
     * Shows the popup only while the activity is not finishing. On API 17 and above it also
     * requires that the activity is not destroyed, since isDestroyed exists only from API 17. Any
     * exception from showAtLocation is logged and swallowed, so the posted runnable never throws.
     */
    private void showPopup(View view) {
        PLog.i("PDD.KeyboardMonitor", "init");
        if (activity != null && !activity.isFinishing()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !activity.isDestroyed()) {
                    showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
                }
            } catch (Exception e) {
                PLog.e("PDD.KeyboardMonitor", "show location ", e);
            }
        }
        PLog.i("PDD.KeyboardMonitor", "init end");
    }

    /**
     * Does nothing if the popup is already showing or there is no activity. The listener is
     * removed and then added back, so after a dismiss (which unregistered it) or a repeat call
     * there is exactly one registration. Showing is posted through the decor view with a delay of
     * 0 or 200 ms depending on the flag. Returns this for chaining.
     */
    public KeyboardPopupWindow show() {
        if (!isShowing() && activity != null) {
            View view = activity.getWindow().getDecorView();
            contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            long delay;
            if (AbTest.isTrue("lego_not_delay_popupWindow_5460", true)) {
                delay = 0L;
            } else {
                delay = 200L;
            }
            view.postDelayed(() -> showPopup(view), delay);
        }
        return this;
    }

    public void setListener(KeyboardVisibilityListener listener) {
        this.listener = listener;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * True only when the manufacturer is OnePlus (ignoring case) and the model equals one of the
     * two listed codes, again ignoring case.
     */
    public boolean isOnePlusDevice() {
        return (NullSafeOps.safeStringEqualsIgnoreCase("OnePlus", Build.MANUFACTURER)
                && (NullSafeOps.safeStringEqualsIgnoreCase("HD1910", Build.MODEL) || NullSafeOps.safeStringEqualsIgnoreCase("GM1910", Build.MODEL)));
    }

    /**
     * Unregisters the layout listener, using the method name each API level offers, before the
     * window is dismissed, so no later layout pass reaches this instance.
     */
    @Override
    public void dismiss() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        super.dismiss();
    }

    @Override
    public void onGlobalLayout() {
        contentView.getWindowVisibleDisplayFrame(visibleRect);

        // Above Android Q, while the flag is on, a frame bottom below the fixed threshold of 850
        // ends the pass with no change to the baseline, the height or the listener.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && fixKeyboardRectBottomAbEnabled && visibleRect.bottom < 850) {
            //可见区域底部值异常偏小时不处理
            PLog.i("PDD.KeyboardMonitor", "error mRectBottom: %d", visibleRect.bottom);
            return;
        }

        //首次记录可见区域的底部
        if (lastRectBottom == 0) {
            //部分一加机型取DecorView的高度
            if (fixKeyboardHeightForOnePlusAbEnabled) {
                if(isOnePlusDevice()) {
                    if(activity != null) {
                       Window window = activity.getWindow();
                       if(window != null) {
                           View decorView = window.getDecorView();
                           if(decorView != null) {
                               lastRectBottom = decorView.getHeight();
                           }
                       }
                    }
                }
            }
            // Covers every device that is not a listed OnePlus model, and also the case where the
            // decor view reported a height of 0.
            if (lastRectBottom == 0) {
                lastRectBottom = visibleRect.bottom;
            }
            PLog.i("PDD.KeyboardMonitor", "lastRectBottom: %d", lastRectBottom);
        }

        // With the flag on and API 17 or above, the screen height is the full screen height minus
        // the navigation bar. Otherwise it comes from the window wrapper, and navHeight stays 0
        // and is used only in the log.
        int navHeight = 0;
        int screenHeight = 0;
        if (fixKeyboardErrorAbEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            navHeight = ScreenUtil.getNavBarHeight(activity);
            int fullScreenHeight = ScreenUtil.getFullScreenHeight(activity);
            screenHeight = fullScreenHeight - navHeight;
        } else {
            screenHeight = WindowWrapperFactory.create(windowManager).getScreenHeight();
        }
        // Example: screenHeight 2200 and frame bottom 1300 give diff 900. The keyboard is visible
        // if 900 pixels exceeds minKeyboardHeight.
        int diff = (screenHeight - visibleRect.bottom);
        boolean visible = diff > minKeyboardHeight;

        if (visible) {
            // The height is the largest of three values: the gap to the screen, the drop from the
            // baseline and the default. Example: baseline 2300 and bottom 1300 give 1000, so the
            // height is max(900, 1000, defaultKeyboardHeight).
            diff = Math.max(diff, (lastRectBottom - visibleRect.bottom));
            diff = Math.max(diff, defaultKeyboardHeight);
            if (keyboardHeight != diff) {
                keyboardHeight = diff;
            }
        }

        PLog.i("PDD.KeyboardMonitor", "onGlobalLayout, visible: %b, mIsKeyBoardShowing: %b, keyboardHeight:%d, navHeight: %d, screenHeight: %d, mRect.bottom: %d", visible,
                keyboardShowing, keyboardHeight, navHeight, screenHeight, visibleRect.bottom);

        // The listener fires only on a change. keyboardShowing starts false, so a first pass with
        // the keyboard hidden notifies nothing.
        if (keyboardShowing != visible) {
            keyboardShowing = visible;
            if (listener != null) {
                listener.onVisibilityChanged(visible);
            }
        }
    }

    /**
     * Called from onGlobalLayout, so it runs on the thread that dispatches view tree layout
     * callbacks.
     */
    public interface KeyboardVisibilityListener {
        void onVisibilityChanged(boolean isKeyboardVisible);
    }
}
