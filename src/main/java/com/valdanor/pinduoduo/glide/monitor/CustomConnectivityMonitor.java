package com.valdanor.pinduoduo.glide.monitor;

import android.content.Context;

import com.melvetor.android.common.util.NetworkUtils;
import com.bumptech.glide.i_2;
import com.bumptech.glide.h.e;
import com.bumptech.glide.h.k;
import com.bumptech.glide.manager.c;
import com.valdanor.basiccomponent.connectivity.NetworkChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

/**
 * Reports changes in mobile connectivity to the callback on the main thread, and only when the
 * state flips.
 */
public class CustomConnectivityMonitor implements c {
    private final Context context;
    private final c.a_2 callback;
    private final NetworkChangeListener connectivityListener =
        new NetworkChangeListener() {
            @Override
            public void onNetworkChanged() {
                final long start = e.c();
                // The earlier state is captured before the refresh so that repeat events with the
                // same value raise no callback.
                final boolean wasConnected = connected;
                connected = NetworkUtils.isMobileConnected(context);
                final long cost = e.d(start);
                Logger.d("Image.CustomConnectivity", "onNetworkChanged, isConnected:" + connected + ", cost:" + cost);
                if (wasConnected != connected) {
                    // The post goes to the main thread because the change event may arrive on
                    // another thread.
                    HandlerBuilder.generateMain(ThreadBiz.Image).noLog().build().post("CustomConnectivityMonitor#onNetworkChanged", new Runnable() {
                        @Override
                        public void run() {
                            Logger.i("Image.CustomConnectivity", "onNetworkChanged, isConnected:" + connected + ", cost:" + cost + ", total:" + e.d(start));
                            // This reads the field when the Runnable runs rather than when it was
                            // posted, so a later change can already be visible here.
                            callback.a(connected);
                        }
                    });
                }
            }
        };

    private boolean registered;
    /**
     * The default is true, so until the first check finishes the monitor treats the network as
     * connected.
     */
    private boolean connected = true;

    public CustomConnectivityMonitor(Context context, c.a_2 listener) {
        this.context = context.getApplicationContext();
        callback = listener;
    }

    /**
     * Registers the network change listener.
     */
    private void register() {
        // When i_2.e() is true, registration is skipped and the registered flag stays false.
        if (i_2.e()) {
            Logger.i("Image.CustomConnectivity", "register return");
            return;
        }
        if (registered) {
            return;
        }
        final long start = e.c();
        // On this path the first connectivity check runs on the IO pool, so connected can still be
        // the default after register returns.
        if (k.m()) {
            ThreadPool.getInstance().getIoExecutor().execute(ThreadBiz.Image, "CustomConnectivityMonitor#register", new Runnable() {
                @Override
                public void run() {
                    final long subLogStart = e.c();
                    connected = NetworkUtils.isMobileConnected(context);
                    final long cost = e.d(subLogStart);
                    Logger.i("Image.CustomConnectivity", "register, isConnected:" + connected + ", cost:" + cost + ", total:" + e.d(start));
                }
            });
        } else {
            connected = NetworkUtils.isMobileConnected(context);
            Logger.i("Image.CustomConnectivity", "register, isConnected:" + connected + ", total:" + e.d(start));
        }
        // The listener is added right away, before the async check finishes, so a change event can
        // overlap that first check.
        NetworkUtils.addNetworkListener(connectivityListener);
        registered = true;
    }

    /**
     * Unregisters the network change listener.
     */
    private void unregister() {
        if (i_2.e()) {
            Logger.i("Image.CustomConnectivity", "unregister return");
            return;
        }
        if (!registered) {
            return;
        }
        NetworkUtils.removeNetworkListener(connectivityListener);
        registered = false;
    }

    @Override
    public boolean a() {
        return registered;
    }

    @Override
    public void l() {
        register();
    }

    @Override
    public void m() {
        unregister();
    }

    @Override
    public void n() {

    }
}
