/*
 * Moves consumer events to the ListenerManager through a broadcast limited to this app's package.
 * publish parcels the consumer into an intent. EventReceiver unparcels it and calls accept with
 * the stored ListenerManager. deliver skips the broadcast and applies an event in the current
 * process directly.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.arch.config.security.BroadcastUtils;
import com.valdanor.pinduoduo.arch.config.security.PureAbRefreshTask;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class EventDispatcher {

    /**
     * Consumers must be Parcelable because they travel as an intent extra and are rebuilt through
     * their CREATOR on the receiving side.
     */
    public interface EventConsumer extends Parcelable, Consumer<ListenerManager> {

    }

    private final ListenerManager config;
    private final String remoteAction;
    private final Application app;

    public EventDispatcher(ListenerManager config, Application application) {
        this.config = config;
        this.app = application;
        // For a package named a.b, the action is a.b.remote_config.
        this.remoteAction = application.getPackageName() + ".remote_config";
        registerReceiver();
    }

    void registerReceiver() {
        // Registration runs on the compute pool, so it may not have finished when the constructor
        // returns.
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "", new Runnable() {
            @Override
            public void run() {
                IntentFilter filter = new IntentFilter();
                filter.addAction(remoteAction);
                BroadcastUtils.registerReceiver2(new EventReceiver(), filter);
            }
        });
    }

    public void publish(EventConsumer consumer) {
        if (consumer instanceof ExpAbKeyChangeConsumer) {
            // The refresh runs in the publishing process, before the broadcast is sent.
            PureAbRefreshTask.refreshData();
        }
        Intent intent = new Intent().setAction(remoteAction)
                .setPackage(PddActivityThread.currentPackageName())
                .putExtra("extra:event_consumer", (Parcelable) consumer);
        BroadcastUtils.sendBroadcast(intent);
    }

    public void deliver(EventConsumer event) {
        event.accept(config);
    }

    class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // Exceptions are caught and dropped here, including those from listeners that accept
            // calls directly, so one bad event does not escape onReceive.
            try {
                EventConsumer event = intent.getParcelableExtra("extra:event_consumer");
                if (event == null) {
                    return;
                }
                deliver(event);
            } catch (Exception e) {

            }
        }
    }

}
