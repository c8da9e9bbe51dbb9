/*
 * Fires a one-shot callback on the first draw of a view's tree, and detaches the draw listener
 * when the hosting activity's lifecycle reaches destroy. The lifecycle owner comes from the view's
 * context, so only views whose context is a FragmentActivity are watched. The listener holds the
 * view only weakly and uses it solely to find the tree observer at removal time.
 */
package com.valdanor.station.apm.page_time;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.functional.ConsumerUtil;

import java.lang.ref.WeakReference;

public class PageDrawListenerUtils {

    public static void addDrawEndListener(View view, DrawEndCallback callback) {
        Context context = view.getContext();
        // A view whose context is not a FragmentActivity gets no listener, so its callback never
        // fires.
        if (!(context instanceof FragmentActivity)) return;

        ViewTreeObserver observer = view.getViewTreeObserver();
        // OnDrawListener needs API 16; older devices only log the skip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.addOnDrawListener(new DrawEndListener((FragmentActivity) context, callback, view));
        } else {
            PLog.e("PageTimeOnDrawListenerUtils", "ignore for " + Build.VERSION.SDK_INT);
        }
    }

    public static class DrawEndListener implements ViewTreeObserver.OnDrawListener {

        /**
         * Set on the first onDraw so later frames don't call the callback again; the listener
         * itself stays registered until the page is destroyed.
         */
        private boolean drawn = false;

        private WeakReference<View> viewRef;

        private DrawEndCallback pageRecord;

        public DrawEndListener(FragmentActivity activity, DrawEndCallback callback, View view) {
            this.pageRecord = callback;
            this.viewRef = new WeakReference<>(view);
            try {
                activity.getLifecycle().addObserver(new PageLifecycleObserver(new PageLifecycleObserver.PageDestroyListener() {
                    @Override
                    public void onPageDestroy() {
                        super.onPageDestroy();
                        try {
                            // 页面销毁移除监听
                            View view = DrawEndListener.this.viewRef.get();
                            // A collected view yields null here, and the exception that follows is
                            // logged by the catch below.
                            ViewTreeObserver observer = view.getViewTreeObserver();
                            if (observer != null) {
                                observer.removeOnDrawListener(DrawEndListener.this);
                            }
                        } catch (Exception e) {
                            PLog.e("PageTimeOnDrawListenerUtils", "--performance--, " + Log.getStackTraceString(e));
                        }
                    }
                }));
            } catch (Exception e) {
                PLog.e("PageTimeOnDrawListenerUtils", "--performance--, " + Log.getStackTraceString(e));
            }
        }

        private static void invokeCallback(DrawEndCallback callback) {
            callback.onDrawEnd();
        }

        @Override
        public void onDraw() {
            if (!this.drawn) {
                this.drawn = true;
                ConsumerUtil.acceptIfNonNull(this.pageRecord, DrawEndListener::invokeCallback);
            }
        }
    }

    public interface DrawEndCallback {
        void onDrawEnd();
    }
}
