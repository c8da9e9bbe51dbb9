/*
 * Lazily opens the key-value store "station_efix" on first call and returns that same cached store
 * on every later call.
 */
package com.valdanor.station.util.efix;

import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;

public class EFixConfig {
    private static StoreFactory.Store instance;

    public static StoreFactory.Store getInstance() {
        if (instance == null) {
            instance = StoreManager.getInstance().getStore("station_efix", true);
        }
        return instance;
    }
}
