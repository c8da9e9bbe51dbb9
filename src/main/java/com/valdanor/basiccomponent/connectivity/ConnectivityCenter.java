package com.valdanor.basiccomponent.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.valdanor.basiccomponent.connectivity.monitor.ConnectivityMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One receiver of the system's connectivity broadcast for the process, fanned out to every
 * registered ConnectivityMonitor.
 */
public class ConnectivityCenter {

    private static final ConnectivityCenter INSTANCE = new ConnectivityCenter();

    private final List<ConnectivityMonitor> monitors = new CopyOnWriteArrayList<>();
    private BroadcastReceiver receiver;

    public static ConnectivityCenter getInstance() {
        return INSTANCE;
    }

    public void register(ConnectivityMonitor monitor) {
        if (monitor == null || monitors.contains(monitor)) {
            return;
        }
        monitors.add(monitor);
        synchronized (this) {
            if (receiver == null && monitor.getContext() != null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        for (ConnectivityMonitor m : monitors) {
                            m.onConnectivityAction();
                        }
                    }
                };
                monitor.getContext().getApplicationContext().registerReceiver(receiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    public void unregister(ConnectivityMonitor monitor) {
        monitors.remove(monitor);
    }
}
