/*
 * Adjusts Lottie animations on the home page. One method picks the animation file and position by
 * screen density. The other plays the unread-count badge animation, using a bitmap captured from
 * the count text view as an image inside the animation. Badge work runs as a UI task on the shared
 * thread pool, and any exception there is only logged.
 */
package com.valdanor.station.home.lottie;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.ImageUtils;

public class HomeLottieUtils {
    /**
     * 适配不同dp的lottie动画
     * @param lottieView 动画控件
     */
    public static void applyDensityAnimation(LottieAnimationView lottieView){
        //关键在这要引入图片的文件路径
        PLog.i("HomeLottieUtils", "getDisplayDensity:" + ScreenUtil.getDisplayDensity());
        // Image assets referenced by the animation JSON are resolved from this assets folder.
        lottieView.setImageAssetsFolder("images");
        // Density thresholds pick the file. For example, 3.0 gives data.json, 2.0 gives the xxhdpi
        // file, and 1.5 gives the xhdpi file with a fixed 42 dp size.
        if (ScreenUtil.getDisplayDensity() > 2.5f) {
            lottieView.setAnimation("data.json");
        } else if (ScreenUtil.getDisplayDensity() > 1.8f) {
            lottieView.setAnimation("data_xxhdpi.json");
            // The cast requires the view's parent to be a RelativeLayout, otherwise it throws
            // ClassCastException.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lottieView.getLayoutParams();
            layoutParams.topMargin = ScreenUtil.dip2px(5);
            layoutParams.leftMargin = ScreenUtil.dip2px(20);
            lottieView.setLayoutParams(layoutParams);
        } else {
            lottieView.setAnimation("data_xhdpi.json");
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lottieView.getLayoutParams();
            layoutParams.width = ScreenUtil.dip2px(42);
            layoutParams.height = ScreenUtil.dip2px(42);
            layoutParams.topMargin = ScreenUtil.dip2px(0);
            layoutParams.leftMargin = ScreenUtil.dip2px(16);
            lottieView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 渲染消息数动画
     * @param lottieBadgeView 动画控件
     * @param unreadCountView 消息数控件
     * @param unreadCount 消息数
     */
    public static void playBadgeAnimation(LottieAnimationView lottieBadgeView, TextView unreadCountView, int unreadCount) {
        // Null views return silently and nothing changes.
        if (lottieBadgeView == null || unreadCountView == null) {
            return;
        }

        // Zero or negative counts hide the badge, after cancelling its animation.
        if (unreadCount <= 0) {
            lottieBadgeView.cancelAnimation();
            lottieBadgeView.setVisibility(View.GONE);
        } else {
           // Visibility, capture and playback all happen inside this task, not during the call
           // itself.
           ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "HomeLottieUtils#playBadgeLottie", new Runnable() {
                @Override
                public void run() {
                    try {
                        lottieBadgeView.setVisibility(View.VISIBLE);
                        lottieBadgeView.cancelAnimation();
                        // Captures the count text view's current rendering, so the text must
                        // already be set before the call.
                        Bitmap bitmap = ImageUtils.captureViewBitmap(unreadCountView);
                        // The animation only plays when the captured bitmap is usable; otherwise the
                        // badge stays visible without it.
                        if (ImageUtils.isBitmapUsable(bitmap)) {
                            // Replaces the animation's "image_0" asset with the captured count
                            // before playback.
                            lottieBadgeView.updateBitmap("image_0", bitmap);
                            lottieBadgeView.playAnimation();
                        }
                    } catch (Exception e) {
                        // Exceptions are logged and swallowed, and the badge stays visible without
                        // animating.
                        PLog.e("HomeLottieUtils", NullSafeOps.safeExceptionMessage(e));
                    }
                }
            });
        }

    }

}
