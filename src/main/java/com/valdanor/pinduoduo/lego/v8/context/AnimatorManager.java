/*
 * Keeps ValueAnimators under int keys so they can be cancelled one at a time or all together, and
 * can force an animator's duration scale to 1. add issues increasing keys from 1, while put takes
 * the caller's key; cancel and cancelAll stop animators before dropping them from the SparseArray.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import android.animation.ValueAnimator;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;

import com.valdanor.pinduoduo.lego.log.LegoLog;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public class AnimatorManager {
    private final SparseArray<ValueAnimator> animators = new SparseArray<>();
    private final AtomicInteger idGenerator = new AtomicInteger(0);

    public int add(ValueAnimator animator) {
        return put(idGenerator.incrementAndGet(), animator);
    }

    /**
     * A key already present is replaced without cancelling the animator it held, since append
     * falls back to put for keys not above the largest one.
     */
    public int put(int key, ValueAnimator animator) {
        animators.append(key, animator);
        return key;
    }

    /**
     * Returns the key even when nothing was stored under it.
     */
    public int cancel(int key) {
        ValueAnimator animator = animators.get(key);
        if (animator != null) {
            animator.cancel();
        }
        remove(key);
        return key;
    }

    public void remove(int key) {
        animators.remove(key);
    }

    public void cancelAll() {
        for (int i = 0; i < animators.size(); i++) {
            int keyAt = animators.keyAt(i);
            ValueAnimator obj = animators.get(keyAt);
            if (obj != null) {
                obj.cancel();
            }
        }
        animators.clear();
    }

    /**
     * Finds the public method overrideDurationScale(float) on the animator's runtime class by
     * reflection and calls it with 1.0. If that fails, it only logs the global
     * animator_duration_scale setting (0.0 when unreadable), which needs API 17.
     */
    public void overrideDurationScale(ValueAnimator valueAnimator, LegoContext legoContext) {
        try {
            Method method = valueAnimator.getClass()
                .getMethod("overrideDurationScale", Float.TYPE);
            method.setAccessible(true);
            method.invoke(valueAnimator, 1.0f);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    LegoLog.info("LegoV8.animatorManager",
                            "Settings.Global.ANIMATOR_DURATION_SCALE:" + Settings.Global.getFloat(
                                    legoContext.getContext().getContentResolver(),
                                    "animator_duration_scale", 0.0f));
                } else {
                    LegoLog.info("LegoV8.animatorManager",
                            "get Settings.Global.ANIMATOR_DURATION_SCALE error ");
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            LegoLog.info("LegoV8.animatorManager",
                    "valueAnimator.overrideDurationScale not exist");
        }
    }
}
