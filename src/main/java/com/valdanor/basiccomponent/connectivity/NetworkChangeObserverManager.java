/*
 * Holds one process-wide instance that connects an InternalNetworkChangeListener to a
 * NetworkChangeNotifierAutoDetect through a callback object built in register. Each callback
 * method logs its arguments and passes them on to every non-null entry in the observers list. Only
 * c also hands its subtype argument to the listener's onConnectionChanged, and it does so before
 * the observers. register stores the notifier built around that callback and then calls the
 * listener's start.
 */
package com.valdanor.basiccomponent.connectivity;

import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;
import com.valdanor.basiccomponent.connectivity.netstate.InternalNetworkChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkChangeObserverManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance, so
     * a thread that reads it as non-null without locking never sees it half constructed.
     */
    private static volatile NetworkChangeObserverManager instance;
    /**
     * Extra receivers for every callback the object built in register gets. It is a
     * CopyOnWriteArrayList, so entries can be added or removed from other threads while a callback
     * runs, and null entries are skipped on delivery.
     */
    private final List<NetworkChangeNotifierAutoDetect.e> observers = new CopyOnWriteArrayList<>();
    /**
     * Set by register from the newest callback; a second register call overwrites it with a fresh
     * notifier.
     */
    private NetworkChangeNotifierAutoDetect notifier;

    private NetworkChangeObserverManager() {
    }

    /**
     * The outer null check skips locking once the instance exists; the inner one, under the class
     * lock, stops two racing first callers from each creating an instance.
     */
    public static NetworkChangeObserverManager getInstance() {
        if (instance == null) {
            synchronized (NetworkChangeObserverManager.class) {
                if (instance == null) {
                    instance = new NetworkChangeObserverManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each call builds a new callback and notifier, so calling it twice replaces the stored
     * notifier and ties the newer listener to it; listener.start runs only after the notifier has
     * been created.
     */
    public void register(final InternalNetworkChangeListener listener) {
        NetworkChangeNotifierAutoDetect.e result = new NetworkChangeNotifierAutoDetect.e() {
            // Order matters here: the listener gets the new subtype before any observer, and
            // observers then receive both arguments unchanged.
            @Override
            public void c(int newConnectionType, NetworkChangeNotifierAutoDetect.d newConnectSubtype) {
                Logger.i("NetworkUtils.ObserverManager", "onConnectionTypeChanged, newConnectionType:" + newConnectionType);
                listener.onConnectionChanged(newConnectSubtype);
                // Inside the anonymous class, this is the callback object, not the manager, so the
                // lock only keeps two concurrent deliveries through this same callback from
                // interleaving.
                synchronized (this) {
                    if (!observers.isEmpty()) {
                        Iterator<NetworkChangeNotifierAutoDetect.e> iterator = NullSafeOps.safeListIterator(observers);
                        while (iterator.hasNext()) {
                            NetworkChangeNotifierAutoDetect.e observer = iterator.next();
                            if (observer != null) {
                                observer.c(newConnectionType, newConnectSubtype);
                            }
                        }
                    }
                }
            }

            // Unlike c, this path never reaches the listener; only observers see the new value.
            @Override
            public void d(int newSubType) {
                Logger.i("NetworkUtils.ObserverManager", "onConnectionSubtypeChanged, newConnectionSubtype:" + newSubType);
                synchronized (this) {
                    if (!observers.isEmpty()) {
                        Iterator<NetworkChangeNotifierAutoDetect.e> iterator = NullSafeOps.safeListIterator(observers);
                        while (iterator.hasNext()) {
                            NetworkChangeNotifierAutoDetect.e observer = iterator.next();
                            if (observer != null) {
                                observer.d(newSubType);
                            }
                        }
                    }
                }
            }

            // Forwards the netId and connectionType pair as is; like every method after c, it
            // reaches observers only.
            @Override
            public void e(long netId, int connectionType) {
                Logger.i("NetworkUtils.ObserverManager", "onNetworkConnect, netId:" + netId + ", connectionType:" + connectionType);
                synchronized (this) {
                    if (!observers.isEmpty()) {
                        Iterator<NetworkChangeNotifierAutoDetect.e> iterator = NullSafeOps.safeListIterator(observers);
                        while (iterator.hasNext()) {
                            NetworkChangeNotifierAutoDetect.e observer = iterator.next();
                            if (observer != null) {
                                observer.e(netId, connectionType);
                            }
                        }
                    }
                }
            }

            @Override
            public void f(long networkHandle) {
                Logger.i("NetworkUtils.ObserverManager", "onNetworkSoonToDisconnect, netId:" + networkHandle);
                synchronized (this) {
                    if (!observers.isEmpty()) {
                        Iterator<NetworkChangeNotifierAutoDetect.e> iterator = NullSafeOps.safeListIterator(observers);
                        while (iterator.hasNext()) {
                            NetworkChangeNotifierAutoDetect.e observer = iterator.next();
                            if (observer != null) {
                                observer.f(networkHandle);
                            }
                        }
                    }
                }
            }

            @Override
            public void g(long netId) {
                Logger.i("NetworkUtils.ObserverManager", "onNetworkDisconnect, netId:" + netId);
                synchronized (this) {
                    if (!observers.isEmpty()) {
                        Iterator<NetworkChangeNotifierAutoDetect.e> iterator = NullSafeOps.safeListIterator(observers);
                        while (iterator.hasNext()) {
                            NetworkChangeNotifierAutoDetect.e observer = iterator.next();
                            if (observer != null) {
                                observer.g(netId);
                            }
                        }
                    }
                }
            }

            // Arrays.toString prints null for a null array, and each observer is handed the same
            // array reference.
            @Override
            public void h(long[] activeNetIds) {
                Logger.i("NetworkUtils.ObserverManager", "purgeActiveNetworkList, activeNetIds:" + Arrays.toString(activeNetIds));
                synchronized (this) {
                    if (!observers.isEmpty()) {
                        Iterator<NetworkChangeNotifierAutoDetect.e> iterator = NullSafeOps.safeListIterator(observers);
                        while (iterator.hasNext()) {
                            NetworkChangeNotifierAutoDetect.e observer = iterator.next();
                            if (observer != null) {
                                observer.h(activeNetIds);
                            }
                        }
                    }
                }
            }
        };
        notifier = new NetworkChangeNotifierAutoDetect(result);
        listener.start();
    }
}
