/*
 * Tracks whether the device has a mobile network connection for Glide, and tells its listener on
 * the main thread whenever that state flips. onStart adds a NetworkUtils listener and onStop
 * removes it, and the registered flag makes repeated calls do nothing; both return early while
 * GlideEnvironment reports registration as skipped. The connected flag is shared by the
 * registration path and the change listener, which compares each fresh reading with the stored one
 * to decide whether to notify.
 */
package com.valdanor.pinduoduo.glide.monitor;

import android.content.Context;

import com.melvetor.android.common.util.NetworkUtils;
import com.bumptech.glide.fork.GlideEnvironment;
import com.bumptech.glide.manager.ConnectivityMonitor;
import com.bumptech.glide.util.LogTime;
import com.bumptech.glide.util.Util;
import com.valdanor.basiccomponent.connectivity.NetworkChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

public class CustomConnectivityMonitor implements ConnectivityMonitor {
    private final Context context;
    private final ConnectivityMonitor.ConnectivityListener callback;
    /**
     * Re-reads connectivity and times the check on every change event; the callback fires only
     * when the fresh reading differs from the stored one.
     */
    private final NetworkChangeListener connectivityListener =
        new NetworkChangeListener() {
            @Override
            public void onNetworkChanged() {
                final long start = LogTime.getLogTime();
                final boolean wasConnected = connected;
                connected = NetworkUtils.isMobileConnected(context);
                final long cost = (long) LogTime.getElapsedMillis(start);
                Logger.d("Image.CustomConnectivity", "onNetworkChanged, isConnected:" + connected + ", cost:" + cost);
                // For example, a stored true and a fresh false post one callback with false; later
                // events with the same reading post nothing.
                if (wasConnected != connected) {
                    // Posting to a main-thread handler means the listener is invoked on the main
                    // thread, whatever thread delivered the event.
                    HandlerBuilder.generateMain(ThreadBiz.Image).noLog().build().post("CustomConnectivityMonitor#onNetworkChanged", new Runnable() {
                        @Override
                        public void run() {
                            Logger.i("Image.CustomConnectivity", "onNetworkChanged, isConnected:" + connected + ", cost:" + cost + ", total:" + LogTime.getElapsedMillis(start));
                            callback.onConnectivityChanged(connected);
                        }
                    });
                }
            }
        };

    private boolean registered;
    /**
     * Starts true, so the monitor reports connected until the first check finishes, and a first
     * change event that reads false will notify.
     */
    private boolean connected = true;

    public CustomConnectivityMonitor(Context context, ConnectivityMonitor.ConnectivityListener listener) {
        // Only the application context is kept, so the monitor does not keep a passed-in Activity
        // reachable.
        this.context = context.getApplicationContext();
        callback = listener;
    }

    /**
     * Registers the network change listener.
     */
    private void register() {
        // When GlideEnvironment.isConnectivityRegistrationSkipped() is true, registration is skipped and the registered flag stays false.
        if (GlideEnvironment.isConnectivityRegistrationSkipped()) {
            Logger.i("Image.CustomConnectivity", "register return");
            return;
        }
        if (registered) {
            return;
        }
        final long start = LogTime.getLogTime();
        // On the main thread the first check is handed to the IO executor. The listener is added
        // and registered is set without waiting for it, so connected can briefly hold its old
        // value.
        if (Util.isOnMainThread()) {
            ThreadPool.getInstance().getIoExecutor().execute(ThreadBiz.Image, "CustomConnectivityMonitor#register", new Runnable() {
                @Override
                public void run() {
                    final long subLogStart = LogTime.getLogTime();
                    connected = NetworkUtils.isMobileConnected(context);
                    final long cost = (long) LogTime.getElapsedMillis(subLogStart);
                    Logger.i("Image.CustomConnectivity", "register, isConnected:" + connected + ", cost:" + cost + ", total:" + LogTime.getElapsedMillis(start));
                }
            });
        } else {
            connected = NetworkUtils.isMobileConnected(context);
            Logger.i("Image.CustomConnectivity", "register, isConnected:" + connected + ", total:" + LogTime.getElapsedMillis(start));
        }
        NetworkUtils.addNetworkListener(connectivityListener);
        registered = true;
    }

    /**
     * Unregisters the network change listener.
     */
    private void unregister() {
        if (GlideEnvironment.isConnectivityRegistrationSkipped()) {
            Logger.i("Image.CustomConnectivity", "unregister return");
            return;
        }
        // Calling onStop twice, or before onStart, removes nothing.
        if (!registered) {
            return;
        }
        NetworkUtils.removeNetworkListener(connectivityListener);
        registered = false;
    }

    public boolean isRegistered() {
        return registered;
    }

    @Override
    public void onStart() {
        register();
    }

    @Override
    public void onStop() {
        unregister();
    }

    /**
     * Nothing is released here; the listener is removed only through onStop.
     */
    @Override
    public void onDestroy() {

    }
}
