/*
 * Singleton StoreFactory that forwards getStore to a delegate built lazily from the class given to
 * setStoreClass. It falls back to a no-op factory when no class is set or instantiation fails.
 */
package com.valdanor.core.kv;

import com.valdanor.core.kv.noop.NoopStoreFactory;

public class StoreManager implements StoreFactory {
    private static volatile StoreManager instance;
    private static Class<? extends StoreFactory> storeClass;
    private StoreFactory store;

    private StoreManager() {
    }

    public static void setStoreClass(Class<? extends StoreFactory> storeClass) {
        StoreManager.storeClass = storeClass;
    }

    public static StoreManager getInstance() {
        if (instance == null) {
            synchronized (StoreManager.class) {
                if (instance == null) {
                    instance = new StoreManager();
                }
            }
        }
        return instance;
    }

    private StoreFactory resolveStore() {
        // Once store is non-null it is kept, so setStoreClass after the first getStore has no
        // effect, and a failed instantiation is not retried.
        if (store == null && storeClass != null) {
            try {
                store = storeClass.newInstance();
            } catch (Exception e) {
                // ignore
            }
        }
        if (store == null) {
            store = new NoopStoreFactory();
        }
        return store;
    }

    @Override
    public Store getStore(String name, boolean globalUsed) {
        return resolveStore().getStore(name, globalUsed);
    }
}
