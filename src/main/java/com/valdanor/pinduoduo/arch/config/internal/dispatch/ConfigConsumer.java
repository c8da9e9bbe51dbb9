/*
 * Carries the set of changed config keys as a Parcel-capable EventDispatcher event. In accept, it
 * notifies every content listener registered for each key, then every global listener. Each key
 * listener entry pairs a Boolean with a ContentListener; true posts the call to the main handler,
 * and false schedules an IO task. The current value is read from RemoteConfig inside each task, so
 * listeners see the value at run time rather than at dispatch time.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ConfigConsumer implements EventDispatcher.EventConsumer {
    private static final String TAG = "Apollo.ConfigConsumer";

    private final Set<String> changedKey;
    /**
     * Main-thread handler for the BS business; it is not parcelled, so both constructors fetch it
     * again.
     */
    private PddHandler mainHandlerNew;

    public ConfigConsumer(Set<String> changedKey) {
        this.changedKey = changedKey;
        mainHandlerNew = ThreadPool.getInstance().getMainHandler(ThreadBiz.BS);
    }

    /**
     * Rebuilds the set from a count followed by that many strings, the layout writeToParcel
     * produces; for example, {a, b} arrives as 2, a, b.
     */
    protected ConfigConsumer(Parcel in) {
        final int size = in.readInt();
        final Set<String> keys = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            keys.add(in.readString());
        }
        this.changedKey = keys;
        mainHandlerNew = ThreadPool.getInstance().getMainHandler(ThreadBiz.BS);
    }

    public static final Parcelable.Creator<ConfigConsumer> CREATOR = new Parcelable.Creator<ConfigConsumer>() {
        @Override
        public ConfigConsumer createFromParcel(Parcel in) {
            return new ConfigConsumer(in);
        }

        @Override
        public ConfigConsumer[] newArray(int size) {
            return new ConfigConsumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(changedKey.size());
        for (String key : changedKey) {
            dest.writeString(key);
        }
    }

    @Override
    public void accept(ListenerManager listenerManager) {
        if (listenerManager == null) {
            return;
        }
        // With no changed keys there is nothing to report, so no listener is called, not even a
        // global one.
        if (changedKey == null || changedKey.size() <= 0) {
            return;
        }
        Logger.log(TAG, "Config is changed, start to dispatch. size: " + changedKey.size());

        for (final String key : changedKey) {
            final Iterator listenersByKey = SafeCalls.iterator(listenerManager.getListeners(key));
            while (listenersByKey.hasNext()) {
                final Pair l = (Pair) listenersByKey.next();
                // The pair's first element picks the thread and its second is the ContentListener;
                // key and l are final so the anonymous Runnable can capture them.
                callback(UnboxGuard.booleanValue((Boolean) l.first), new Runnable() {
                    @Override
                    public void run() {
                        invokeListener((ContentListener) l.second, key, RemoteConfig.getInstance().getStringOrDefault(key, null));
                    }
                });
            }
        }
        // 通知监听全局的listener
        final Iterator globalListeners = SafeCalls.iterator(listenerManager.getGlobalListeners());
        while (globalListeners.hasNext()) {
            final GlobalListener gl = (GlobalListener) globalListeners.next();
            if (gl == null) {
                continue;
            }
            // Global listeners always run as IO tasks, once per dispatch however many keys
            // changed; null entries are skipped.
            callback(false, new Runnable() {
                @Override
                public void run() {
                    gl.onConfigChanged();
                }
            });
        }

    }
    private void callback(boolean onMain, Runnable runnable) {
        if (onMain) {
            post(runnable);
        } else {
            ThreadPool.getInstance().ioTask(ThreadBiz.BS, "RemoteConfig#configConsumerCallback", runnable);
        }
    }

    private void post(Runnable runnable) {
        mainHandlerNew.post("RemoteConfig#configConsumerCallbackOnMain", runnable);
    }
    /**
     * Passes null as the previous value, so listeners receive only the key and the value current
     * when the task runs.
     */
    private void invokeListener(ContentListener listener, String key, String value) {
        Logger.logFormat(TAG, "config changes. key: %s, curVal: %s", key, value);
        listener.onContentChanged(key, null, value);

    }

}
