package com.valdanor.basiccomponent.connectivity.monitor;

import android.content.Context;

import com.valdanor.basiccomponent.connectivity.util.NetworkStatus;

/**
 * Watches one caller's view of connectivity: ConnectivityCenter calls {@link #onConnectivityAction}
 * on every system connectivity broadcast; the callback hears every change, and the connected flag
 * only when it flips.
 */
public class ConnectivityMonitor {

    public interface Callback {
        void onNetworkChanged();

        void onConnectivityChanged(boolean connected);
    }

    private final Context context;
    private final Callback callback;
    private Boolean lastConnected;

    public ConnectivityMonitor(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public Context getContext() {
        return context;
    }

    public void onConnectivityAction() {
        boolean connected = NetworkStatus.isNetworkAvailable(context);
        boolean flipped;
        synchronized (this) {
            flipped = lastConnected == null || lastConnected != connected;
            lastConnected = connected;
        }
        if (callback == null) {
            return;
        }
        callback.onNetworkChanged();
        if (flipped) {
            callback.onConnectivityChanged(connected);
        }
    }
}
