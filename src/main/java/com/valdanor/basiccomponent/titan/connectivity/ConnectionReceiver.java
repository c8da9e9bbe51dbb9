package com.valdanor.basiccomponent.titan.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.valdanor.basiccomponent.connectivity.util.NetworkStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The long link's watch on connectivity: one receiver of the system broadcast, telling each
 * listener whether a network is available after every change.
 */
public class ConnectionReceiver extends BroadcastReceiver {

    public interface NetworkStateListener {
        void onNetworkChanged(boolean connected);
    }

    private static final ConnectionReceiver INSTANCE = new ConnectionReceiver();

    private final List<NetworkStateListener> listeners = new CopyOnWriteArrayList<>();
    private boolean registered;

    public static ConnectionReceiver getsIntance() {
        return INSTANCE;
    }

    public void register(Context context, NetworkStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        synchronized (this) {
            if (!registered && context != null) {
                context.getApplicationContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                registered = true;
            }
        }
    }

    public void unregister(NetworkStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = NetworkStatus.isNetworkAvailable(context);
        for (NetworkStateListener l : listeners) {
            l.onNetworkChanged(connected);
        }
    }
}
