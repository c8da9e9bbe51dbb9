/*
 * Runs one-shot frame callbacks, like requestAnimationFrame. addCallback stores a listener under a
 * new id and makes sure one Choreographer frame is pending. When that frame fires, each listener
 * present is called once with the milliseconds since construction and then dropped. A single
 * frameRequested flag keeps at most one frame request outstanding. With pauseInBackground,
 * requests go through scheduleFrame, which stops asking for frames once the app has been in the
 * background longer than a configured threshold, and onForegroundChanged resumes them.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Choreographer;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.threadpool.PddChoreographer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AnimationFrameManager {

    private final String moduleName;
    private final PddChoreographer threadPool;
    /**
     * Ids start at 1 because incrementAndGet runs before use, leaving 0 to signal that addCallback
     * registered nothing.
     */
    private AtomicInteger idGenerator = new AtomicInteger(0);

    /**
     * Pending listeners keyed by id; entries are removed as they are dispatched, so each
     * registration fires at most once.
     */
    private Map<Integer, FrameListener> callbacks = new HashMap<>();
    /**
     * Created once and passed to every frame request, so all requests share one WeakFrameCallback.
     */
    private final Choreographer.FrameCallback frameCallback;

    /**
     * Wall-clock origin for the time given to onFrame, unlike the uptime clock used for background
     * timing.
     */
    private long startTime = System.currentTimeMillis();

    private boolean foreground;
    private boolean pauseInBackground;
    private int pauseThreshold;
    /**
     * True while a frame request is outstanding; cleared at the start of doFrame so listeners
     * added during dispatch can request the next frame.
     */
    private boolean frameRequested;
    /**
     * Uptime millis when the app was last seen entering the background; compared with
     * pauseThreshold in scheduleFrame.
     */
    private long backgroundSince;

    /**
     * Iterates a copy of the keys, so listeners added during onFrame are not called in this pass
     * but wait for the next frame, and removals cannot break the iteration.
     */
    private void dispatchCallbacks() {
        long time = System.currentTimeMillis() - startTime;
        Set<Integer> keys = new HashSet<>(callbacks.keySet());
        for (Integer k : keys) {
            int key = UnboxGuard.unboxInteger(k);
            // A listener removed by an earlier listener in this pass reads as null here and is
            // skipped.
            if (NullSafeOps.safeMapGet(callbacks, key) != null) {
                NullSafeOps.safeMapGet(callbacks, key).onFrame(time);
            }
            // Removing after the call makes every callback one-shot; a listener that wants another
            // frame must register again and gets a new id.
            callbacks.remove(key);
        }
    }

    /**
     * Holds the manager weakly so a pending frame callback does not keep it alive; once the
     * manager is collected, frames do nothing.
     */
    private static class WeakFrameCallback implements Choreographer.FrameCallback {

        WeakReference<AnimationFrameManager> frameManager;

        WeakFrameCallback(AnimationFrameManager animationFrameManager) {
            frameManager = new WeakReference<>(animationFrameManager);
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            AnimationFrameManager manager = frameManager.get();
            if (manager != null) {
                // In pause mode no frame is requested here; the next one comes only through
                // scheduleFrame, from addCallback or onForegroundChanged.
                if (manager.pauseInBackground) {
                    manager.frameRequested = false;
                    manager.dispatchCallbacks();
                } else {
                    // Cleared before dispatch so an addCallback from inside onFrame requests the
                    // next frame itself, which the frameRequested check below then sees.
                    manager.frameRequested = false;
                    manager.dispatchCallbacks();
                    if (NullSafeOps.safeMapSize(manager.callbacks) > 0 && !manager.frameRequested) {//if  manager.callbacks.size > 0, continue dispatch
                        manager.threadPool.createFrameCallback(ThreadBiz.Lego, "AnimationFrameManager#requestAnimationFrame", manager.moduleName, this);
                        manager.frameRequested = true;
                    }
                }
            }
        }
    }

    public AnimationFrameManager(String moduleName, boolean pauseInBackground) {
        this.moduleName = moduleName;
        this.frameCallback = new WeakFrameCallback(this);
        this.threadPool = PddChoreographer.create();
        this.pauseInBackground = pauseInBackground;
        // The threshold and foreground state are only read in pause mode; otherwise pauseThreshold
        // stays 0 and foreground stays false.
        if (pauseInBackground) {
            this.pauseThreshold = readPauseThreshold(5000);
            this.foreground = LegoDependency.getHost().isForeground();
            if (!foreground) {
                // Starting in the background counts as entering it now, so the threshold runs from
                // construction.
                backgroundSince = SystemClock.uptimeMillis();
            }
        }
    }

    /**
     * Reads the threshold in milliseconds from host config; an empty value or one that fails to
     * parse yields defaultValue (5000 from the constructor).
     */
    private int readPauseThreshold(int defaultValue) {
        String value = LegoDependency.getHost().getConfig("lego.raf_pause_threshold", "");
        if (!TextUtils.isEmpty(value)) {
            try {
                int threshold = Integer.parseInt(value);
                PLog.i("LegoV8.AnimationFrameManager", "raf_pause_threshold=" + threshold);
                return threshold;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Example with a 5000 ms threshold and background entered at uptime 10000: a call at 14000
     * still requests a frame (4000 is not over 5000), while a call at 15001 returns without one.
     */
    private void scheduleFrame() {
        if (frameRequested) {
            return;
        }
        if (!foreground) {
            long now = SystemClock.uptimeMillis();
            if (now - backgroundSince > pauseThreshold) {
                // 如果超过阈值，暂不重新调度。直到回到前台
                return;
            }
        }
        threadPool.createFrameCallback(ThreadBiz.Lego, "AnimationFrameManager#requestAnimationFrame", moduleName, frameCallback);
        frameRequested = true;
    }

    /**
     * Drops pending listeners without calling them; a frame already requested still fires and
     * finds nothing to dispatch.
     */
    public void clear() {
        callbacks.clear();
    }

    /**
     * Requests the frame before storing the listener, which works because the frame fires later,
     * after the listener is in the map. Returns 0 below API 16 (JELLY_BEAN), where nothing is
     * registered.
     */
    public int addCallback(FrameListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (pauseInBackground) {
                // The listener is stored even if scheduleFrame declines, so it waits until the app
                // returns to the foreground.
                scheduleFrame();
            } else {
                // A frame is requested only when no frame callback is already pending.
                if (!frameRequested) {
                    threadPool.createFrameCallback(ThreadBiz.Lego, "AnimationFrameManager#requestAnimationFrame", moduleName, frameCallback);
                    frameRequested = true;
                }
            }
            int ret = idGenerator.incrementAndGet();
            NullSafeOps.safeMapPut(callbacks, ret, listener);
            return ret;
        }
        return 0;
    }

    /**
     * Returns the id whether or not it was pending; the listener's cancel is not called and a
     * requested frame is left in place.
     */
    public int removeCallback(int id) {
        callbacks.remove(id);
        return id;
    }

    /**
     * Going to the background restarts the threshold clock; returning requests a frame even when
     * no listeners are pending.
     */
    void onForegroundChanged(boolean fg) {
        this.foreground = fg;
        if (foreground) {
            PLog.i("LegoV8.AnimationFrameManager", "回到前台，继续animationFrame");
            scheduleFrame();
        } else {
            backgroundSince = SystemClock.uptimeMillis();
            PLog.i("LegoV8.AnimationFrameManager", "进入后台, 暂停后台animationFrame: " + pauseThreshold);
        }
    }
}
