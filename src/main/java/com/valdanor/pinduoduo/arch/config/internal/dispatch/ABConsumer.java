/*
 * Fans out a generic change event to every non-null simple callback and global listener held by
 * the given ListenerManager. Each call is posted as its own task on the compute pool through
 * BaseConsumer.dispatch. The consumer carries no data, so it travels as an empty parcel and is
 * rebuilt as a fresh instance.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.SimpleCallback;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.Iterator;

public class ABConsumer extends BaseConsumer implements EventDispatcher.EventConsumer {
    public static final Creator<ABConsumer> CREATOR = new Creator<ABConsumer>() {
        @Override
        public ABConsumer createFromParcel(Parcel source) {
            return new ABConsumer();
        }

        @Override
        public ABConsumer[] newArray(int size) {
            return new ABConsumer[size];
        }
    };

    public void dispatchChange(final ListenerManager config) {
        if (config == null) {
            return;
        }
        // Null entries are skipped before posting, so each queued task holds a non-null callback.
        // Both loops pass false to dispatch, so no call here runs on the UI thread.
        for (Iterator iterator = NullSafeOps.safeListIterator(config.getSimpleCallbacks()); iterator.hasNext(); ) {
            final SimpleCallback callback = (SimpleCallback) iterator.next();
            if (callback == null) {
                continue;
            }
            dispatch(false, new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        Logger.d("PinRC.ABConsumer", "ABConsumer AbChangedListener");
                        callback.execute();
                    }
                }
            }, "");
        }
        // Global listeners are queued for onConfigUpdate after all simple callbacks have been
        // queued, but the order they actually run in depends on the pool.
        for (Iterator iterator = NullSafeOps.safeListIterator(config.getGlobalListeners()); iterator.hasNext(); ) {
            final GlobalListener listener = (GlobalListener) iterator.next();
            if (listener == null) {
                continue;
            }
            dispatch(false, new Runnable() {
                @Override
                public void run() {
                    listener.onConfigUpdate();
                }
            }, "");
        }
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
    }

}
