/*
 * Lazily created singleton that passes connectivity events to registered NetworkChangeListeners
 * and to an optional SessionController. The constructor creates a ConnectivityMonitor with itself
 * as the callback, then instantiates the controller from the static callbackClass. A call to
 * register, which addListener also makes, hands the monitor to ConnectivityCenter at most once,
 * and moves that work off the main looper. A change event starts an IO task, which then starts one
 * more IO task per listener. Connectivity flags go to the controller, and the controller's answers
 * back the timeout, availability and permission queries, which fall back to defaults when there is
 * no controller.
 */
package com.melvetor.android.common.network;

import android.app.PddActivityThread;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.melvetor.android.common.session.SessionController;
import com.valdanor.basiccomponent.connectivity.ConnectivityCenter;
import com.valdanor.basiccomponent.connectivity.NetworkChangeListener;
import com.valdanor.basiccomponent.connectivity.monitor.ConnectivityMonitor;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网络监听
 */
public class NetworkMonitor implements ConnectivityMonitor.Callback {

    private static final String TAG = "NetworkUtils.NetworkMonitor";

    /**
     * Read only once, by initCallback in the constructor. If it is null when the singleton is
     * built, callback stays null for the life of the process.
     */
    private static Class<? extends SessionController> callbackClass;
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile NetworkMonitor instance;

    private SessionController callback;
    /**
     * CopyOnWriteArrayList lets notifyListeners iterate over a snapshot while listeners are added
     * or removed.
     */
    private final List<NetworkChangeListener> listeners;
    /**
     * Flips to true only in registerReceiver, and never back.
     */
    private final AtomicBoolean registered;
    private final ConnectivityMonitor connectivityMonitor;

    private NetworkMonitor() {
        listeners = new CopyOnWriteArrayList<>();
        registered = new AtomicBoolean(false);
        // Passing this as the callback is what routes onNetworkChanged and onConnectivityChanged
        // back into this instance.
        connectivityMonitor = new ConnectivityMonitor(PddActivityThread.getApplication(), this);
        initCallback();
    }

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    private void initCallback() {
        // newInstance needs an accessible no-argument constructor. Any failure is logged and
        // leaves callback null.
        try {
            if (callbackClass != null) {
                callback = callbackClass.newInstance();
            }
        } catch (Exception e) {
            Logger.e(TAG, "callback throw " + NullSafeOps.safeExceptionMessage(e));
        }
    }

    private void registerReceiver() {
        // compareAndSet lets exactly one caller register. For example, two register calls from the
        // main thread can queue two IO tasks, but only the first task to run reaches
        // ConnectivityCenter.
        if (registered.compareAndSet(false, true)) {
            ConnectivityCenter.getInstance().register(connectivityMonitor);
        }
    }

    private void notifyListeners() {

        // Uses the same lock as addListener and removeListener, so the list cannot change while
        // the tasks are being scheduled.
        synchronized (this) {

            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            Iterator iterator = NullSafeOps.safeListIterator(listeners);
            while (iterator.hasNext()) {
                NetworkChangeListener l = (NetworkChangeListener) iterator.next();
                // Each listener runs in its own IO task, so a slow listener does not hold up
                // scheduling for the others.
                ThreadPool.getInstance().ioTask(ThreadBiz.Network, "OnNetworkChangeListener#onNetworkChanged",
                        () -> notifyListener(l));
            }
        }
    }

    private static void notifyListener(NetworkChangeListener l) {
        if (l != null) {
            l.onNetworkChanged();
        }
    }


    public void register() {
        // Fast path once registration has happened. Concurrent first calls still pass this check,
        // and registerReceiver resolves them.
        if (registered.get()) {
            return;
        }
        // On the main thread, registration is posted to an IO task. On any other thread it happens
        // inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPool.getInstance().ioTask(ThreadBiz.Network, "NetworkMonitor#register", new Runnable() {
                @Override
                public void run() {
                    registerReceiver();
                }
            });
        } else {
            registerReceiver();
        }
    }


    public int getTimeout() {
        // Falls back to 20000 when there is no controller or its value is zero or less. For
        // example, 0 gives 20000 and 15000 gives 15000.
        if (callback == null) return 20000;
        int state = callback.getLoginState();
        return (state > 0) ? state : 20000;
    }


    public boolean isNetworkAvailable() {
        // With no controller the network is reported as unavailable.
        if (callback == null) return false;
        return callback.isReady();
    }

    public boolean isPermissionGranted(String fromAccount, String toAccount) {
        try {
            // With no controller, fromAccount is passed to checkSelfPermission as a permission
            // name and toAccount is ignored. Any Throwable from either branch yields false.
            if (callback == null) {
                return ActivityCompat.checkSelfPermission(NewBaseApplication.getContext(), fromAccount) == PackageManager.PERMISSION_GRANTED;
            }
            return callback.matchesAccount(fromAccount, toAccount);
        } catch (Throwable e) {
            Logger.i(TAG, "isPermissionGranted throw:" + e);
            return false;
        }
    }

    public void addListener(NetworkChangeListener l) {
        // Registration runs even when the listener turns out to be a duplicate.
        register();
        synchronized (this) {
            // Duplicates are ignored, so each listener gets at most one task per change.
            if (listeners.contains(l)) {
                Logger.i(TAG, "register listener again, return");
                return;
            }
            listeners.add(l);
        }
    }


    public void removeListener(NetworkChangeListener l) {
        synchronized (this) {
            listeners.remove(l);
        }
    }

    @Override
    public void onNetworkChanged() {
        // Hops to an IO thread before notifyListeners posts the per-listener tasks, so listeners
        // never run on the caller's thread.
        ThreadPool.getInstance().ioTask(ThreadBiz.Network, "NetworkMonitor#onNetworkChanged", this::notifyListeners);
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // The connected flag is forwarded as the login state, and is dropped when there is no
        // controller.
        if (callback != null) {
            callback.setLoggedIn(connected);
        }
    }
}
