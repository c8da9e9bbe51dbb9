/*
 * Caches one boolean experiment value for a key, resolving it under a lock on the first isEnabled
 * call and then returning it from a volatile field. With useKeyChangeListener set, the value comes
 * from AbTest.isTrue, and a key-change listener re-reads it whenever the experiment changes.
 * Without it, the value comes from isFlowControl, and the registered AbChangeCallback overrides
 * nothing here, so this class keeps the first value. Every call logs an error if it took 5 ms or
 * longer.
 */
package com.valdanor.pinduoduo.net_base.hera;

import android.os.SystemClock;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.ab.api.AbChangeCallback;
import com.valdanor.core.log.Logger;

public class LazyAbHelper {

    private final String tag = "LazyAbHelper";
    private final String key;
    private final boolean defaultValue;
    /**
     * Starts at the default value and is written by the listener on another thread, which is why
     * it is volatile.
     */
    private volatile boolean value;
    private boolean initialized = false;
    private final Object lock = new Object();
    private final boolean useKeyChangeListener;

    public LazyAbHelper(String key, boolean defaultValue, boolean useKeyChangeListener) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.value = defaultValue;// 初始化
        this.useKeyChangeListener = useKeyChangeListener;
    }

    /**
     * The double check keeps the remote lookup and the listener registration to a single run per
     * instance.
     */
    public final boolean isEnabled() {
        long start = SystemClock.elapsedRealtime();
        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {
                    if (useKeyChangeListener) {
                        value = AbTest.isTrue(key, defaultValue);
                        AbTest.registerKeyChangeListener(key, false, new ExpKeyChangeListener() {
                            @Override
                            public void onExpKeyChange() {
                                boolean oldValue = value;
                                value = AbTest.isTrue(key, defaultValue);
                                Logger.i(tag, "newAbStyle key :" + key + "   oldValue:" + oldValue + "--> newValue:" + value);
                            }
                        });
                    } else {
                        value = AbTest.instance().isFlowControl(key, defaultValue);
                        AbTest.instance().staticRegisterABChangeListener(key, false, new AbChangeCallback() {
                        });
                    }

                    initialized = true;
                }
            }
        }
        long end = SystemClock.elapsedRealtime();
        long cost = end - start;
        // The measurement covers the first lookup and any wait on the lock; only calls taking 5 ms
        // or more are logged.
        if (cost >= 5) {
            Logger.e(tag, "get key:" + key + "   cost:" + cost);
        }
        return value;
    }


}
