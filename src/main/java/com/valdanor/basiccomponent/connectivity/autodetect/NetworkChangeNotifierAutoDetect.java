package com.valdanor.basiccomponent.connectivity.autodetect;

import android.app.PddActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.valdanor.basiccomponent.connectivity.autodetect.net.NetworkHelper;
import com.valdanor.core.log.Logger;

/**
 * Watches the system's networks and tells its observer of each change: the connection type
 * (with the new state), the subtype, a network connecting, about to go, gone, and the list of
 * networks still up when it starts.
 */
public class NetworkChangeNotifierAutoDetect {

    private static final String TAG = "NetworkUtils.AutoDetect";

    /**
     * What is told of a change.
     */
    public interface e {
        /** The connection type changed; the state is the new one. */
        void c(int newConnectionType, d newConnectSubtype);

        /** The subtype (e.g. LTE to NR) changed on the same connection type. */
        void d(int newSubType);

        /** A network connected. */
        void e(long netId, int connectionType);

        /** A network is about to be lost. */
        void f(long networkHandle);

        /** A network was lost. */
        void g(long netId);

        /** The networks up at the start; others known before are gone. */
        void h(long[] activeNetIds);
    }

    /**
     * The state of the default network at one moment.
     */
    public static class d {
        private final boolean connected;
        private final int type;
        private final int subtype;

        public d(boolean connected, int type, int subtype) {
            this.connected = connected;
            this.type = type;
            this.subtype = subtype;
        }

        public boolean isConnected() {
            return connected;
        }

        /** ConnectivityManager's TYPE_ of the network, -1 when there is none. */
        public int getNetworkType() {
            return type;
        }

        public int getNetworkSubType() {
            return subtype;
        }

        @Override
        public String toString() {
            return "NetworkState{connected=" + connected + ", type=" + type + ", subtype=" + subtype + '}';
        }
    }

    private final e observer;
    private final ConnectivityManager connectivityManager;
    private d lastState;

    public NetworkChangeNotifierAutoDetect(e observer) {
        this.observer = observer;
        Context context = PddActivityThread.getApplication();
        connectivityManager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Logger.i(TAG, "no ConnectivityManager, changes are not watched");
            return;
        }
        lastState = currentState();
        observer.h(activeNetworkHandles());
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                observer.e(NetworkHelper.getNetworkHandle(network), typeOf(network));
                onDefaultStateMaybeChanged();
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                observer.f(NetworkHelper.getNetworkHandle(network));
            }

            @Override
            public void onLost(Network network) {
                observer.g(NetworkHelper.getNetworkHandle(network));
                onDefaultStateMaybeChanged();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                onDefaultStateMaybeChanged();
            }
        };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(callback);
            } else {
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
            }
        } catch (Throwable t) {
            Logger.e(TAG, "register network callback failed: " + t);
        }
    }

    /**
     * Tells the observer when the default network's type or subtype is not what it was.
     */
    private synchronized void onDefaultStateMaybeChanged() {
        d state = currentState();
        d last = lastState;
        lastState = state;
        if (last == null || last.type != state.type || last.connected != state.connected) {
            observer.c(state.type, state);
        } else if (last.subtype != state.subtype) {
            observer.d(state.subtype);
        }
    }

    private d currentState() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return new d(false, -1, -1);
        }
        return new d(info.isConnected(), info.getType(), info.getSubtype());
    }

    private int typeOf(Network network) {
        NetworkInfo info = NetworkHelper.getNetworkInfo(connectivityManager, network);
        return info == null ? -1 : info.getType();
    }

    private long[] activeNetworkHandles() {
        Network[] networks = connectivityManager.getAllNetworks();
        long[] handles = new long[networks == null ? 0 : networks.length];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = NetworkHelper.getNetworkHandle(networks[i]);
        }
        return handles;
    }
}
