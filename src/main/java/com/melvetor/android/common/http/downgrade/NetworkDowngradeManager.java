/*
 * Hands out one lazily created, process-wide instance through a nested holder class; isDowngraded
 * returns false on every call.
 */
package com.melvetor.android.common.http.downgrade;

public class NetworkDowngradeManager {

    public static final NetworkDowngradeManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final NetworkDowngradeManager INSTANCE = new NetworkDowngradeManager();
    }

    private NetworkDowngradeManager() {
    }

    public synchronized boolean isDowngraded() {

        return false;
    }


}
