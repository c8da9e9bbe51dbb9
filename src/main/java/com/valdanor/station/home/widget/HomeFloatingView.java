/*
 * Shows an image as its own application panel window, placed near the lower right of the display.
 * The constructor gets the WindowManager and gives the FloatingView base a start position and
 * margins. It then adds a 52 by 53dp ImageView and posts a UI task that adds this view to the
 * window manager at the stored position. imageView is public so callers can set what it shows.
 */
package com.valdanor.station.home.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvetor.android.common.util.BarUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.uikit.widgets.floating.FloatingView;

public class HomeFloatingView extends FloatingView {

    public ImageView imageView;

    /**
     * Kept only for the posted task that adds this view as a window.
     */
    private WindowManager windowManager;


    public HomeFloatingView(Context context) {
        super(context);
        windowManager = (WindowManager) SafeCalls.getSystemService(context, Context.WINDOW_SERVICE);
        setupView(context);
    }

    private void setupView(Context context) {
        int defaultWidth = ScreenUtil.dip2px(52f);
        int defaultHeight = ScreenUtil.dip2px(53f);

        // x is display width minus view width minus 13 raw pixels, not dp, and y leaves 133dp plus
        // the view height above the bottom edge. For example, on a 1080px-wide display at density
        // 3, x = 1080 - 156 - 13 = 911.
        setStoredPosition(
                ScreenUtil.getDisplayWidth() - defaultWidth - 13,
                ScreenUtil.getDisplayHeight() -  ScreenUtil.dip2px(133f) - defaultHeight
        );
        // The top margin is the status bar height for this context; the second margin is
        // 66dp.
        setMargins(BarUtils.getStatusBarHeight(context),ScreenUtil.dip2px(66));
        imageView = new ImageView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(defaultWidth, defaultHeight);
        addView(imageView, layoutParams);

        // Runs later on the UI thread through ThreadPool. The window token and stored position are
        // read when the task runs, not at construction.
        ThreadPool.getInstance().uiTask(ThreadBiz.ACT, "", new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.format = PixelFormat.RGBA_8888;
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // With FLAG_NOT_FOCUSABLE the panel never takes key input focus, so keys keep
                // going to the window beneath.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                // LEFT|TOP gravity makes x and y the panel's top-left corner in window
                // coordinates.
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                layoutParams.x = getStoredXPos();
                layoutParams.y = getStoredYPos();
                layoutParams.token = getWindowToken();
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;

                // Any Throwable from addView is logged, and the floating view then does not
                // appear.
                try {
                    windowManager.addView(HomeFloatingView.this, layoutParams);
                } catch (Throwable e) {
                    Logger.e("HomeFloatingView", e);
                }
            }
        });
    }
}
