/*
 * Tracks whether the device is connected and its network type, and calls a NetworkStateCallback
 * when either changes. start loads the first snapshot on an IO thread. Each onConnectionChanged
 * first triggers a shared refresh and onNetworkReset, then schedules a re-read 500 ms later,
 * cancelling any pending one so a burst of changes yields one re-read. The re-read compares the
 * new values with the previous snapshot and reports the combined connected state only when
 * something differs.
 */
package com.valdanor.basiccomponent.connectivity.netstate;

import android.content.Context;

import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class InternalNetworkChangeListener {
    private final Context appContext;
    /**
     * Null until initNetworkState or refreshNetworkState first runs; each refresh assigns new
     * objects rather than updating these, so a reference saved earlier stays an unchanged
     * snapshot.
     */
    private AtomicBoolean connected;
    private AtomicInteger networkType;
    /**
     * When false, onConnectionChanged stops after onNetworkReset and no delayed re-read is posted.
     */
    private boolean notifyEnabled = true;
    private Runnable notifyTask;
    private final NetworkStateCallback callback;

    public interface NetworkStateCallback {
        void onNetworkReset();

        void onConnectionStateChanged(boolean connected);
    }

    public InternalNetworkChangeListener(Context appContext, NetworkStateCallback callback) {
        this.appContext = appContext;
        this.callback = callback;
    }

    /**
     * Returning one cached Runnable lets removeCallbacks find the task posted earlier by identity;
     * a fresh method reference on each call would not match the pending one.
     */
    private Runnable getNotifyTask() {
        if (notifyTask == null) {
            notifyTask = this::refreshNetworkState;
        }
        return notifyTask;
    }

    /**
     * Null on either side counts as different, so a refresh that runs before initNetworkState has
     * finished always reports.
     */
    private boolean isSameConnected(AtomicBoolean me, AtomicBoolean other) {
        if (me == null || other == null) {
            return false;
        }
        return me.get() == other.get();
    }

    private boolean isSameNetworkType(AtomicInteger me, AtomicInteger other) {
        if (me == null || other == null) {
            return false;
        }
        return me.get() == other.get();
    }

    private void refreshNetworkState() {
        AtomicBoolean lastConnected = connected;
        AtomicInteger lastType = networkType;
        connected = new AtomicBoolean(NetworkUtils.isConnected(appContext));
        networkType = new AtomicInteger(NetworkUtils.getNetWorkType(appContext));
        Logger.i("NetworkUtils.InternalNetworkChangeListener", "onNetwork changed, type: " + networkType + " isConnected: "
                + connected + " lastType:" + lastType + " wasConnected:" + lastConnected);
        NetworkCacheRefreshUtil.onNetworkChanged(connected.get());

        if (!isSameConnected(lastConnected, connected) || !isSameNetworkType(lastType, networkType)) {
            // -1 means there is no network
            boolean connected = this.connected.get() && networkType.get() != -1;
            // Example: connected true with type 0 reports true; connected true with type -1
            // reports false. A change from type 1 to 1 with connected staying true reports
            // nothing.
            callback.onConnectionStateChanged(connected);
        }
    }

    private void initNetworkState() {
        connected = new AtomicBoolean(NetworkUtils.isConnected(appContext));
        networkType = new AtomicInteger(NetworkUtils.getNetWorkType(appContext));
        NetworkCacheRefreshUtil.onNetworkStart(connected.get());
        Logger.i("NetworkUtils.InternalNetworkChangeListener", "init network info,isConnected:" + connected + ",networkType:" + networkType);
    }

    public void start() {
        // Runs on the IO pool, so connected and networkType stay null until it completes.
        ThreadPool.getInstance().ioTask(ThreadBiz.Network, "InternalNetworkChangeListener#onStartUp", this::initNetworkState);
    }

    public void onConnectionChanged(NetworkChangeNotifierAutoDetect.d newConnectType) {
        // These two steps run on every change, even when notifyEnabled is false.
        NetworkUtils.notifyNetworkChanged("network_changed", newConnectType);
        callback.onNetworkReset();

        if (!notifyEnabled) {
            return;
        }
        // digest burst connection type change
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.Network).removeCallbacks(getNotifyTask());
        // Three changes 100 ms apart leave one pending task, which runs 500 ms after the last
        // change.
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.Network).postDelayed("InternalNetworkChangeListener#notifyNetChanged", getNotifyTask(), 500);
    }

}
