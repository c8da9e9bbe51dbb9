/*
 * Runs RecyclerView's fling and smooth-scroll runnable inside a try block, so any Exception thrown
 * by a scroll step is logged and reported instead of propagating.
 */
package android.support.v7.widget;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

/**
 * 捕获 ViewFlinger 滚动时抛出的异常，避免崩溃
 */
public class SafeViewFlinger extends RecyclerView.ViewFlinger {

    public SafeViewFlinger(RecyclerView recyclerView) {
        // ViewFlinger is an inner class of RecyclerView, so the qualified super call binds the
        // given RecyclerView as its enclosing instance.
        recyclerView.super();
    }

    @Override
    public void run() {
        try {
            super.run();
        } catch (Exception e) {
            Logger.i("SafeViewFlinger", "catch exception: " + e);
            CrashDefensorHandler.reportCrash(116, "RecyclerView#ViewFlinger ArrayIndexOutOfBoundsException", e);
        }
    }
}
