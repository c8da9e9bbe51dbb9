/*
 * Carries a set of changed config keys and, for each key, posts a notification to every
 * config-change listener registered for it. It then posts onConfigReady to every non-null global
 * listener. Each key listener's pair flag chooses between the main handler and the compute pool.
 * The value passed to a listener is read from RemoteConfig when the task runs, not when it is
 * queued, and the previous value is always passed as null. The key set travels as a count plus
 * strings.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.ConfigChangeListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ConfigKeysConsumer implements EventDispatcher.EventConsumer {
    public static final Creator<ConfigKeysConsumer> CREATOR = new Creator<ConfigKeysConsumer>() {
        public ConfigKeysConsumer createFromParcel(Parcel source) {
            return new ConfigKeysConsumer(source);
        }

        public ConfigKeysConsumer[] newArray(int size) {
            return new ConfigKeysConsumer[size];
        }
    };
    private final Set<String> keys;

    /**
     * Both constructors set this handler, so a copy rebuilt from a parcel can still post to the
     * main thread.
     */
    private PddHandler handler;
    protected ConfigKeysConsumer(Parcel in) {
        int size = in.readInt();
        // The set is sized from the written count. Duplicate strings would collapse, but a set
        // written by writeToParcel holds none.
        Set<String> set = new HashSet<String>(size);
        for (int i = 0; i < size; i++) {
            set.add(in.readString());
        }
        this.keys = set;
        handler = ThreadPool.getInstance().getMainHandler(ThreadBiz.BS);
    }

    public ConfigKeysConsumer(Set<String> keys) {
        this.keys = keys;
        handler = ThreadPool.getInstance().getMainHandler(ThreadBiz.BS);
    }

    private void postTask(boolean isUi, Runnable r) {
        if (isUi) {
            postToMain(r);
        } else {
            ThreadPool.getInstance().computeTask(ThreadBiz.BS, "", r);
        }
    }

    private void postToMain(Runnable r) {
        handler.post("", r);
    }

    private void notifyListener(ConfigChangeListener listener, String key, String curVal) {
        Logger.d("PinRC.ConfigConsumer", "config changes. key: %s, curVal: %s", key, curVal);
        listener.onConfigChange(key, null, curVal);
    }

    @Override
    public void accept(ListenerManager o) {
        dispatchChange(o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Requires keys to be non-null. The set's iteration order decides the order in which keys
        // are written.
        dest.writeInt(keys.size());
        for (String key : keys) {
            dest.writeString(key);
        }
    }

    public void dispatchChange(ListenerManager config) {
        if (config == null) return;
        // A null or empty key set returns before anything is posted, so global listeners get
        // onConfigReady only when at least one key changed.
        if (keys != null && keys.size() > 0) {
            Logger.i("PinRC.ConfigConsumer", "Config is changed, start to dispatch. size: " + keys.size());

            for (Iterator keysIterator = keys.iterator(); keysIterator.hasNext(); ) {
                final String key = (String) keysIterator.next();
                for (Iterator listeners = NullSafeOps.safeListIterator(config.getConfigListeners(key)); listeners.hasNext(); ) {
                    final Pair<Boolean, ConfigChangeListener> pair = (Pair<Boolean, ConfigChangeListener>) listeners.next();
                    postTask(UnboxGuard.unboxBoolean(pair.first), new Runnable() {
                        public void run() {
                            // Because the value is read inside run, a listener sees the newer
                            // value if the key changes again before the task runs.
                            notifyListener(pair.second, key, RemoteConfig.getInstance().getStringOrDefault(key, null));
                        }
                    });
                }
            }

            for (Iterator iterator1 = NullSafeOps.safeListIterator(config.getGlobalListeners()); iterator1.hasNext(); ) {
                final GlobalListener listener = (GlobalListener) iterator1.next();
                if (listener == null) {
                    continue;
                }
                // Global listeners always go to the compute pool. They are queued after all key
                // listeners and once per dispatch, not once per key.
                postTask(false, new Runnable() {
                    @Override
                    public void run() {
                        listener.onConfigReady();
                    }
                });
            }
        }
    }
}
