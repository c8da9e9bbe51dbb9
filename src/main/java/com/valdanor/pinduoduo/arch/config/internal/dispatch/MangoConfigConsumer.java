/*
 * Carries a set of changed config keys and, when given a ListenerManager, notifies each key's
 * listeners with that key's current string value and then every global listener once. A per-key
 * listener whose pair flag is true goes through mainHandlerNew; other per-key listeners and all
 * global ones go through s.c().c with ThreadBiz.BS. The object is Parcelable: the key set is
 * written as a count followed by each key and read back in the same order, and the handler is
 * obtained again in each constructor rather than parcelled.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.n;
import com.valdanor.pinduoduo.threadpool.s;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MangoConfigConsumer implements EventDispatcher.EventConsumer {

    private static final String TAG = "RemoteConfig.MangoConfigConsumer";

    /**
     * May be null when passed to the public constructor; accept returns early on null or empty.
     */
    private final Set<String> changedKey;
    private Handler mainHandler;
    private n mainHandlerNew;

    public MangoConfigConsumer(Set<String> changedKey) {
        this.changedKey = changedKey;
        mainHandlerNew = s.c().e(ThreadBiz.BS);
    }

    protected MangoConfigConsumer(Parcel in) {
        // Reads the count first, then that many strings, matching the order used by writeToParcel.
        int size = in.readInt();
        Set<String> changeKey = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            changeKey.add(in.readString());
        }
        this.changedKey = changeKey;
        mainHandlerNew = s.c().e(ThreadBiz.BS);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is an int count followed by one string per key.
        dest.writeInt(changedKey.size());
        for (String key : changedKey) {
            dest.writeString(key);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MangoConfigConsumer> CREATOR = new Parcelable.Creator<MangoConfigConsumer>() {
        @Override
        public MangoConfigConsumer createFromParcel(Parcel in) {
            return new MangoConfigConsumer(in);
        }

        @Override
        public MangoConfigConsumer[] newArray(int size) {
            return new MangoConfigConsumer[size];
        }
    };

    @Override
    public void accept(ListenerManager listenerManager) {
        if (listenerManager == null) {
            return;
        }
        // With no changed keys, not even global listeners are notified.
        if (changedKey == null || changedKey.size() <= 0) {
            return;
        }
        b_2.c(TAG, "MangoConfig is changed, start to dispatch. size: " + changedKey.size());
        for (final String key : changedKey) {
            // Each element is a Pair whose first is the Boolean delivery flag and whose second is
            // the ContentListener.
            Iterator listenerIterator = SafeCalls.iterator(listenerManager.getListeners(key));
            while (listenerIterator.hasNext()) {
                final Pair pair = (Pair) listenerIterator.next();
                callback(UnboxGuard.unbox((Boolean) pair.first), new Runnable() {
                    @Override
                    public void run() {
                        // The value is read when the runnable runs, not when it is queued, so
                        // listeners see the config at delivery time, or null if the key is
                        // missing.
                        invokeListener((ContentListener) pair.second, key, RemoteConfig.getInstance().getStringOrDefault(key, null));
                    }
                });
            }
        }
        Iterator globalIterator = SafeCalls.iterator(listenerManager.getGlobalListeners());
        while (globalIterator.hasNext()) {
            final GlobalListener gl = (GlobalListener) globalIterator.next();
            if (gl == null) {
                continue;
            }
            // Global listeners always take the s.c().c path, and run once per accept no matter how
            // many keys changed.
            callback(false, new Runnable() {
                @Override
                public void run() {
                    gl.onConfigChanged();
                }
            });
        }
    }

    private void callback(boolean direct, Runnable runnable) {
        // True sends the runnable through post and mainHandlerNew; false hands it to s.c().c with
        // ThreadBiz.BS.
        if (direct) {
            post(runnable);
        } else {
            s.c().c(ThreadBiz.BS, "RemoteConfig#configConsumerCallback", runnable);
        }
    }

    private void post(Runnable runnable) {
        mainHandlerNew.a("RemoteConfig#configConsumerCallbackOnMain", runnable);
    }

    private void invokeListener(ContentListener listener, String key, String curVal) {
        b_2.b(TAG, "MangoConfig changes. key: %s, curVal: %s", key, curVal);
        // The previous value is always passed as null; only the key and current value are
        // supplied.
        listener.onContentChanged(key, null, curVal);
    }
}
