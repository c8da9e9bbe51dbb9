/*
 * Shows a custom keyboard in a bottom PopupWindow and scrolls the screen so the field stays above
 * it. Subclasses build the popup with initPopupWindow; showKeyboard and dismissKeyboard post work
 * to the UI thread pool. Showing scrolls a target view up by how far the field would sit under the
 * popup and stores that offset; the popup's dismiss listener scrolls back by it.
 * onAttachedToWindow must run first, since it resolves the decor view and the default scroll
 * target that showPopup requires.
 */
package com.valdanor.station.uikit.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;

public class KeyboardEditText extends AppCompatEditText {

    private Context context;

    protected PopupWindow popupWindow;

    protected View scrollTarget;
    private View decorView;
    private int scrollOffset;

    private boolean useDecorView;

    private KeyboardDismissListener keyboardDismissListener;

    public KeyboardEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Returns false before attachment. Example: a decor height of 1800 gives a limit of 1200, so a
     * visible bottom of 1100 counts as shown.
     */
    private boolean isSoftKeyboardShown() {
        if (decorView == null) {
            return false;
        }

        // the visible frame ending above two thirds of the window means the soft keyboard is up
        int screenHeight = decorView.getHeight();
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        return screenHeight * 2 / 3 > rect.bottom;
    }

    /**
     * Overlap is the field's bottom on screen, less the visible frame top, less the screen height
     * minus the popup height. Example: screen 1920 and popup 600 give 1320; a field at y 1300 with
     * height 100 and frame top 0 gives 80, so the target scrolls up 80.
     */
    private void adjustScrollForPopup() {
        if (popupWindow == null || !popupWindow.isShowing()) {
            return;
        }

        View contentView = popupWindow.getContentView();

        int[] editLocation = new int[2];
        getLocationOnScreen(editLocation);
        float keyboardHeight = contentView.getMeasuredHeight();

        Rect rect = new Rect();
        if (decorView != null) {
            decorView.getWindowVisibleDisplayFrame(rect);
        }

        float upHeight = (int) ScreenUtil.getScreenHeight() - keyboardHeight;

        int overlapHeight = (int) (editLocation[1] + getMeasuredHeight() - rect.top - upHeight);
        // Stored even when zero or negative, replacing any earlier value; restoreScroll acts only
        // on a positive offset.
        scrollOffset = overlapHeight;

        if (scrollOffset > 0 && scrollTarget != null) {
            scrollTarget.scrollBy(0, overlapHeight);
        }
    }

    /**
     * The dismiss listener is told only when this call actually closed a showing popup.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            if (keyboardDismissListener != null) {
                keyboardDismissListener.onKeyboardDismiss();
            }
        }
    }

    private void showPopup() {
        // Without a popup, a window token or a scroll target, nothing is shown, so showKeyboard is
        // a silent no-op before attachment or initPopupWindow.
        if (popupWindow != null && !popupWindow.isShowing() && decorView != null && decorView.getWindowToken() != null && scrollTarget != null) {
            // After setDecorView the caller's view anchors the popup; otherwise the activity's
            // decor view does.
            popupWindow.showAtLocation(useDecorView ? scrollTarget : decorView, Gravity.BOTTOM, 0, 0);

            // Runs the scroll step as a separate UI task rather than inline after showing.
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "KeyboardEditText#showKeyboardWindow2", this::scheduleScrollAdjust);
        }
    }

    private void scheduleScrollAdjust() {
        if (isSoftKeyboardShown()) {
            // 软键盘仍然存在，延迟一段时间来获取准确的软键盘高度
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "KeyboardEditText#showKeyboardWindow3", this::adjustScrollForPopup, 300L);
        } else {
            // 软键盘已收起，立刻获取软键盘的高度，然后调整滚动条
            adjustScrollForPopup();
        }
    }

    /**
     * Clears the offset before scrolling back, so a second dismissal cannot undo the scroll twice.
     * Example: an offset of 80 scrolls by -80 once.
     */
    private void restoreScroll() {
        if (scrollOffset > 0) {
            int offset = scrollOffset;
            scrollOffset = 0;

            if (scrollTarget != null) {
                scrollTarget.scrollBy(0, -offset);
            }
        }
    }

    /**
     * Must be called before showKeyboard. The dismiss listener restores the scroll on any
     * dismissal of the popup, not only on dismissPopup.
     */
    protected void initPopupWindow(View contentView) {
        this.popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setAnimationStyle(R.style.CustomKeyboardAnimation);
        this.popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.popupWindow.setOnDismissListener(this::restoreScroll);
    }

    /**
     * Posted to the UI thread, so this can be called from any thread.
     */
    protected void showKeyboard() {
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "KeyboardEditText#showKeyboardWindow", this::showPopup);
    }

    protected void dismissKeyboard() {
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "KeyboardEditText#dismissKeyboardWindow", this::dismissPopup);
    }

    /**
     * False until initPopupWindow has created the popup.
     */
    public boolean isKeyboardShowing() {
        return popupWindow != null ? popupWindow.isShowing() : false;
    }

    public KeyboardDismissListener getKeyboardDismissListener() {
        return keyboardDismissListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Unwraps context wrappers until an Activity is reached. The view requires an Activity
        // context, because the cast below fails otherwise.
        while (!(context instanceof Activity) && (context instanceof ContextWrapper)) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        Activity activity = (Activity) context;
        Window window = activity.getWindow();
        decorView = window.getDecorView();
        // Keeps any target set earlier through setDecorView when attachment happens later.
        if (!useDecorView) {
            scrollTarget = decorView.findViewById(android.R.id.content);
        }
    }

    /**
     * Despite its name, this sets the scroll target and popup anchor, not decorView, and stops
     * attachment from replacing them.
     */
    public void setDecorView(View decorView) {
        this.scrollTarget = decorView;
        this.useDecorView = true;
    }

    public void setOnKeyboardDismissListener(KeyboardDismissListener keyboardDismissListener) {
        this.keyboardDismissListener = keyboardDismissListener;
    }

    /**
     * Called only after dismissPopup closes a showing popup.
     */
    public interface KeyboardDismissListener {
        void onKeyboardDismiss();
    }
}
