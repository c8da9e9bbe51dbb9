/*
 * Draggable floating button that moves itself by rewriting its own WindowManager.LayoutParams. A
 * gesture runs recordTouch on down, dragTo on each move, then snapToEdge on up or cancel, which
 * hands a target to MoveAnimator. An up that stayed short in distance and time is delivered to the
 * stored click listener. updateBounds takes the limits from the display size. On rotation,
 * onConfigurationChanged saves y before landscape and onRotated restores it when the screen leaves
 * landscape. storedX and storedY carry the position across detach and attach for FloatingManager.
 */
package com.valdanor.station.uikit.widgets.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class FloatingView extends FrameLayout {
    /**
     * Window position and raw pointer position at ACTION_DOWN; each move is applied as an offset
     * from these.
     */
    private float startX;
    private float startY;
    private float downX;
    private float downY;
    /**
     * Time of ACTION_DOWN, which isClick uses to reject long presses.
     */
    private long downTime;
    /**
     * Top limit and bottom margin for dragging, set by setMargins; both stay 0 until then.
     */
    private int minY;
    /**
     * Largest left-edge x that keeps the view on screen; refreshed on touch down and on rotation.
     */
    protected int maxX;
    private int maxY;
    private int bottomOffset;
    /**
     * Position used for the next attach; it starts at x 13 and half the display height and is
     * overwritten by saveCurrentPosition.
     */
    private int storedX;
    private int storedY;
    /**
     * Side picked by the last computeSnapLeft; onRotated snaps back to this side.
     */
    private boolean snapToLeft = true;
    private float savedY;// 转为横屏前存的 y 坐标
    /**
     * onTouchEvent handles clicks itself, so the listener is kept here instead of being passed on
     * to View.
     */
    private View.OnClickListener clickListener;
    protected MoveAnimator animator;

    public FloatingView(Context context) {
        this(context, null);
    }

    public FloatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void clearSavedY() {
        savedY = 0;
    }

    /**
     * Recomputes bounds for the new display size, then snaps to the previous side. Turning to
     * landscape passes revertToY as true, so savedY is kept until the screen turns back.
     */
    private void onRotated(boolean rotateToLandscape) {
        updateBounds();
        moveToEdge(snapToLeft, rotateToLandscape);
    }

    private void init(Context context) {
        animator = new MoveAnimator();
        storedY = ScreenUtil.getDisplayHeightV2(context) / 2;
        storedX = 13;
        setClickable(true);
    }

    private void dragTo(MotionEvent event, WindowManager.LayoutParams params) {
        // New position equals the down position plus the finger's raw travel: start x 13, down at
        // raw 100 and now at raw 160 gives x 73. Only y is clamped; x can leave the screen until
        // the snap pulls it back.
        int x = (int) (startX + event.getRawX() - downX);
        float y = startY + event.getRawY() - downY;

        // 限制底部位置
        if (y < minY) {
            y = minY;
        }
        // Keeps the view's bottom bottomOffset above maxY: with maxY 2000, height 150 and offset
        // 50, y stops at 1800. It runs after the top clamp, so it wins if the two conflict.
        if (y > maxY - getHeight() - bottomOffset) {
            y = maxY - getHeight() - bottomOffset;
        }
        params.x = x;
        params.y = (int) y;

        WindowManager windowManager = (WindowManager) NullSafeOps.safeGetSystemService(getContext(), Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.updateViewLayout(this, params);
        }
    }

    /**
     * 拖动过程中记住手势开始点的坐标
     */
    private void recordTouch(MotionEvent event, WindowManager.LayoutParams params) {
        startX = params.x;
        startY = params.y;
        downX = event.getRawX();
        downY = event.getRawY();
        downTime = System.currentTimeMillis();
    }

    public void setStoredPosition(int x, int y) {
        this.storedX = x;
        this.storedY = y;
    }

    /**
     * 设置弹窗上下边距
     */
    public void setMargins(int minY, int bottomOffset) {
        this.minY = minY;
        this.bottomOffset = bottomOffset;
    }

    /**
     * 保存当前的位置
     */
    public void saveCurrentPosition() {
        // Stays null until the view is first added through a window manager, and then nothing is
        // saved.
        WindowManager.LayoutParams currentParams = (WindowManager.LayoutParams) getLayoutParams();
        if (currentParams != null) {
            storedX = currentParams.x;
            storedY = currentParams.y;
        }
    }

    public int getStoredXPos() {
        return storedX;
    }

    public int getStoredYPos() {
        return storedY;
    }

    /**
     * Returns -1 when the view has no layout params; FloatingManager compares the type with
     * TYPE_APPLICATION_OVERLAY to tell the global window from the in-app one.
     */
    public int getWindowType() {
        WindowManager.LayoutParams currentParams = (WindowManager.LayoutParams) getLayoutParams();
        if (currentParams != null) {
            return currentParams.type;
        }
        return -1;
    }

    /**
     * A click needs under 30 px of travel on both axes and under 150 ms since down: 10 px in 100
     * ms counts, while 10 px in 200 ms does not.
     */
    protected boolean isClick(MotionEvent event) {
        return Math.abs(event.getRawX() - downX) < 30 && Math.abs(event.getRawY() - downY) < 30 && System
                .currentTimeMillis() - downTime < 150;
    }

    protected void updateBounds() {
        // maxY is the full display height; callers subtract getHeight where they need the view's
        // bottom edge.
        maxX = ScreenUtil.getDisplayWidthV2(getContext()) - getWidth();
        maxY = ScreenUtil.getDisplayHeightV2(getContext());
    }

    public void snapToEdge() {
        boolean isLeft = computeSnapLeft();
        moveToEdge(isLeft, false);
    }

    public void moveToEdge(boolean isLeft, boolean revertToY) {
        // Edges sit 13 px in from either side, the same as the initial storedX.
        float newX = isLeft ? 13 : maxX - 13;
        float newY = ((WindowManager.LayoutParams) getLayoutParams()).y;
        // 横屏前存的 y 不为 0 (横屏后 onConfigChange 的时候)，就还原新的 y 坐标
        if (!revertToY && savedY != 0) {
            newY = savedY;
            clearSavedY();
        }
        // y is clamped to 0..maxY-height: with maxY 2000 and height 150, a y of 1900 animates to
        // 1850.
        animator.animateTo(newX, Math.min(Math.max(0, newY), maxY - getHeight()));
    }

    protected boolean computeSnapLeft() {
        // Compares the left edge with half of maxX rather than the screen centre: with maxX 900, x
        // 449 snaps left and x 450 snaps right.
        int middle = maxX / 2;
        WindowManager.LayoutParams currentParams = (WindowManager.LayoutParams) getLayoutParams();
        boolean left = currentParams.x < middle;
        snapToLeft = left;
        return left;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A view outside any window has no window params to read or animate, so the rotation is
        // ignored.
        if (getParent() == null) {
            return;
        }
        boolean toLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (toLandscape) {
            WindowManager.LayoutParams currentParams = (WindowManager.LayoutParams) getLayoutParams();
            // The portrait y is captured here; onRotated restores it when the orientation leaves
            // landscape, unless a drag clears it first.
            savedY = currentParams.y;
        }
        // onRotated is posted rather than called here, so the bounds and the snap are computed in
        // a later UI task.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "FloatingView#onConfigurationChanged", () -> onRotated(toLandscape));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }
        WindowManager.LayoutParams currentParams = (WindowManager.LayoutParams) getLayoutParams();
        int action = event.getAction();
        // Every event returns true, so the down is consumed and the move and up events of the
        // gesture keep coming here.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                recordTouch(event, currentParams);
                // Bounds are refreshed on each down so the snap at the end of the gesture uses the
                // current width and display size.
                updateBounds();
                break;
            case MotionEvent.ACTION_MOVE:
                dragTo(event, currentParams);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag clears any y saved for rotation, so the snap keeps the height the user
                // chose.
                clearSavedY();
                snapToEdge();
                // Cancel still snaps but never counts as a click.
                if (action == MotionEvent.ACTION_UP && isClick(event) && clickListener != null) {
                    clickListener.onClick(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    /**
     * Eases toward a target by covering a growing fraction of the remaining gap on each posted
     * run, and reposts itself until that fraction reaches 1.
     */
    protected class MoveAnimator implements Runnable {

        private float targetX;
        private float targetY;

        private long startTime;

        void animateTo(float aimX, float aimY) {
            this.targetX = aimX;
            this.targetY = aimY;
            // Resetting startTime restarts the 400 ms span from the current position.
            startTime = System.currentTimeMillis();
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "FloatingView$MoveAnimator#start", this);
        }

        @Override
        public void run() {
            // Stops once the view has left its window, since there is no window layout to update.
            View rootView = getRootView();
            if (rootView == null) {
                return;
            }
            if (rootView.getParent() == null) {
                return;
            }
            WindowManager.LayoutParams currentParams = (WindowManager.LayoutParams) getLayoutParams();
            long now = System.currentTimeMillis();
            // t is the elapsed time over 400 ms, capped at 1, and each run covers t of the
            // remaining gap: at 200 ms a view at x 500 heading to 13 moves to 256, and at t 1 it
            // lands on the target.
            float t = 1f * (now - startTime) / 400;
            t = Math.min(1f, t);
            float newX = currentParams.x + t * (targetX - currentParams.x);
            float newY = currentParams.y + t * (targetY - currentParams.y);
            // The int cast truncates, so the view moves in whole pixels.
            currentParams.x = (int) newX;
            currentParams.y = (int) newY;
            WindowManager windowManager = (WindowManager) NullSafeOps.safeGetSystemService(getContext(), Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.updateViewLayout(FloatingView.this, currentParams);
            }
            if (t < 1f) {
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "FloatingView$MoveAnimator#run", this);
            }
        }
    }
}
