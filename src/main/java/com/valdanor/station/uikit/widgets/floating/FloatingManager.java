/*
 * Owns the single floating search button and decides which window holds it. init builds the
 * FloatingView once from the application context and sends its clicks to the search page.
 * setSuperSearchType posts a mode change to the UI thread, where the view is detached and
 * updateVisibility reattaches it for the given activity. In mode 2 with overlay and
 * background-start permission the view goes into a TYPE_APPLICATION_OVERLAY window; otherwise it
 * becomes a sub-window on the activity's token. detachView saves the position first, and
 * createLayoutParams restores it on the next attach.
 */
package com.valdanor.station.uikit.widgets.floating;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.R;

public class FloatingManager {

    /**
     * Unset until init runs; every addView and removeView call here goes through it.
     */
    private WindowManager windowManager;
    private FloatingView floatingView;
    /**
     * Changed only by applySuperSearchType on the UI thread; hasSuperSearch treats any positive
     * value as on, and only 2 can take the global-window path.
     */
    private int superSearchType = 0;

    /**
     * The holder defers creating the instance until getInstance first touches it, and JVM class
     * initialization runs that creation once.
     */
    private static class InstanceHolder {
        private static FloatingManager instance = new FloatingManager();
    }

    /**
     * 静态工厂方法，返回此类的唯一实例
     */
    public static FloatingManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Builds fresh params for each attach, anchored at the top-left and placed at the last saved
     * position so the button reappears where it was; FLAG_NOT_FOCUSABLE leaves key input to the
     * window below.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        if (floatingView != null) {
            layoutParams.x = floatingView.getStoredXPos();
            layoutParams.y = floatingView.getStoredYPos();
        }
        return layoutParams;
    }


    /**
     * Runs as a posted UI task: the view is detached before the type changes, so updateVisibility
     * starts from an unattached view; an activity that is not a FloatingHost leaves it detached.
     */
    private void applySuperSearchType(int searchType, Activity activity) {
        detachView();
        superSearchType = searchType;
        PLog.i("FloatingManager", "update superSearchType = " + searchType);

        if (activity instanceof FloatingHost) {
            updateVisibility(activity, ((FloatingHost) activity).isFloatingEnabled());
        }
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // The null check sits inside the lock, so concurrent calls create only one view and later
        // calls return at once.
        synchronized (this) {
            if (floatingView != null) {
                return;
            }
            // Built from the application context so the view does not hold on to any one activity.
            FloatingView floatingView = new FloatingView(context.getApplicationContext());
            windowManager = (WindowManager) NullSafeOps.safeGetSystemService(context.getApplicationContext(), Context.WINDOW_SERVICE);
            this.floatingView = floatingView;

            floatingView.setBackgroundResource(R.drawable.icon_floating_search);
            floatingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.i("FloatingManager", "on click");
                    Bundle bundle = new Bundle();
                    bundle.putString("scene", "home");
                    Router.build("home_search_page").with(bundle).go(v.getContext());
                }
            });
        }
    }


    /**
     * 隐藏悬浮框
     */
    public void hideFloating() {
        if (floatingView != null) {
            floatingView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示悬浮框
     */
    public void showFloating() {
        if (floatingView != null) {
            floatingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the app goes to the background: in mode 2, while AppSession's state reports
     * active, a view that already sits in an overlay window is made visible so it stays on screen
     * outside the app.
     */
    public void onEnterBackground() {
        if (superSearchType == 2 && AppSession.getInstance().getState().isActive()) {
            if (floatingView != null && floatingView.getWindowType() == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                PLog.i("FloatingManager", "go background, show global window");
                showFloating();
            }
        }
    }


    public void updateVisibility(Activity activity, boolean visible) {
        if (floatingView == null) {
            return;
        }
        try {
            // The global path needs all three: mode 2, overlay permission and background-start
            // permission. Because of short-circuiting, the ROM check runs only when the first two
            // pass; any failure sends the view into the activity's own window.
            if (superSearchType != 2 || !canDrawOverlay(activity) || !BgStartPermissionChecker.isBgStartAllowed(activity)) {
                //退到后台再显示悬浮window，需要申请用户开启“在后台拉起界面”权限
                PLog.i("FloatingManager", "in app window, enable = " + visible);
                // The decor view's token is null until the activity window is attached, and a
                // sub-window needs its parent's token, so the method returns with nothing changed.
                IBinder binder = activity.getWindow().getDecorView().getWindowToken();
                if (binder == null) {
                    PLog.i("FloatingManager", "activity not attach to window");
                    return;
                }
                // Detaching first keeps the view from being added twice; when visible is false or
                // the type is 0 it simply stays detached.
                detachView();
                if (visible && hasSuperSearch()) {
                    PLog.i("FloatingManager", "attach in app window");
                    WindowManager.LayoutParams layoutParams = createLayoutParams();
                    layoutParams.type = WindowManager.LayoutParams.FIRST_SUB_WINDOW; // 使用FIRST_SUB_WINDOW
                    layoutParams.token = binder;
                    floatingView.setVisibility(View.VISIBLE);
                    windowManager.addView(floatingView, layoutParams);
                }
            } else {
                // Visibility is applied to the current window first; the view is re-added only
                // when it is unattached or sits in a window of another type, such as the in-app
                // sub-window.
                floatingView.setVisibility(visible ? View.VISIBLE : View.GONE);
                PLog.i("FloatingManager", "global window, enable = " + visible);
                if (floatingView.getWindowType() != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY || !ViewCompat.isAttachedToWindow(floatingView)) {
                    detachView();
                    PLog.i("FloatingManager", "attach global window");
                    WindowManager.LayoutParams layoutParams = createLayoutParams();// layoutParams 需要各自使用自己的
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    if (windowManager != null && floatingView.getParent() == null) {
                        windowManager.addView(floatingView, layoutParams);
                    }
                }
            }
        } catch (Exception e) {
            // Failures from addView or the permission checks are only logged, so the view may be
            // left detached after detachView ran.
            PLog.e("FloatingManager", e);
        }
    }

    /**
     * detach悬浮框
     */
    public void detachView() {
        // The position is saved while the view still holds its window params; createLayoutParams
        // reads it back on the next attach.
        if (floatingView != null && ViewCompat.isAttachedToWindow(floatingView)) {
            PLog.i("FloatingManager", "detach");
            floatingView.saveCurrentPosition();
            windowManager.removeView(floatingView);
        }
    }

    public boolean hasSuperSearch() {
        return superSearchType > 0;
    }

    /**
     * 打开/关闭通用查询
     *
     * @param searchType 0:关闭   1:app内   2:app外
     */
    public void setSuperSearchType(int searchType, Activity activity) {
        // Out-of-range values are logged and ignored; an unchanged type returns without posting,
        // so the view is not detached and reattached for nothing.
        if (searchType < 0 || searchType > 2) {
            PLog.e("FloatingManager", "invalid param: " + searchType);
            return;
        }
        if (superSearchType == searchType) {
            return;
        }
        // Posted to the UI thread because it adds and removes views; superSearchType changes only
        // when the task runs, so the equality check above compares against the last applied type.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "FloatingManager#setSuperSearchType", () -> applySuperSearchType(searchType, activity));
    }

    /**
     * Below Android O the result stays false, which keeps updateVisibility on the in-app window
     * for those versions.
     */
    public boolean canDrawOverlay(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = Settings.canDrawOverlays(context);
        }

        PLog.i("FloatingManager", "check float permission result = " + result);
        return result;
    }
}
