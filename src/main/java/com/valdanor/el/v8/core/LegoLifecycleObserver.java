/*
 * Releases a view some time after its lifecycle owner is destroyed. The view is held through a
 * WeakReference, so the observer does not keep it reachable. In onDestroy the observer unregisters
 * itself. If the view still exists and reports an active VM, release is posted to the main thread
 * after delayTime.
 */
package com.valdanor.el.v8.core;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.bridge.NumericParser;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.view.LegoViewContract;

import java.lang.ref.WeakReference;

public class LegoLifecycleObserver implements DefaultLifecycleObserver {

    private static final String TAG = "LegoV8.LegoLifecycleObserver";
    private WeakReference<LegoViewContract> destroyListenerWeakReference;

    /**
     * Read once when the class loads, from the host config key shown. parseLongOrDefault is given
     * 5_000L as its default.
     */
    public static long delayTime = NumericParser.parseLongOrDefault(LegoDependency.getHost().getConfig("ab_lego_android_weak_delay_release_time_6950", ""), 5_000L);

    public LegoLifecycleObserver(LegoViewContract destroyListener) {
        destroyListenerWeakReference = new WeakReference<>(destroyListener);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Unregistered first, so this observer acts at most once per owner whether or not a
        // release is scheduled.
        owner.getLifecycle().removeObserver(this);
        LegoViewContract destroyListener = destroyListenerWeakReference.get();
        if (destroyListener != null && destroyListener.isVmActive()) {
            LegoHandler.postDelayOnMain("LegoLifecycleObserver#onDestroy", () -> {
                // re-read the weak reference: the listener may have been collected during the delay
                LegoViewContract listener = destroyListenerWeakReference.get();
                if (listener == null) {
                    PLog.i(TAG, "onDestroy listener is null");
                    return;
                }
                listener.release();
            }, delayTime);
            return;
        }
        PLog.i(TAG, "onDestroy listener do not need destroy");
    }
}
