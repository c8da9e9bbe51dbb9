/*
 * Persists a per-user village-mode flag in a key-value store named "station_send", which is opened
 * on first use and then reused. Every accessor first asks EfixPatchProxy whether the call is
 * intercepted. If it is, the accessor returns the patch result or skips the work. Otherwise the
 * flag is stored under villageModeKey followed by the session's user id, and reads as false until
 * it is written.
 */
package com.valdanor.station.send.config;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;

public class SendConfig {

    public static String villageModeKey = "send_is_village_mode";

    private static StoreFactory.Store store;

    public static StoreFactory.Store getStore() {
        PatchResult patchResult = EfixPatchProxy.proxyStatic(2626);
        if (patchResult.intercepted) {
            return (StoreFactory.Store) patchResult.result;
        }
        if (store == null) {
            store = StoreManager.getInstance().getStore("station_send", true);
        }
        return store;
    }

    public static String getVillageModeKeyForUser() {
        PatchResult patchResult = EfixPatchProxy.proxyStatic(2629);
        if (patchResult.intercepted) {
            return (String) patchResult.result;
        }
        // The user id is appended with no separator, so user "42" maps to
        // "send_is_village_mode42". Reassigning the public villageModeKey changes the key for all
        // later reads and writes.
        return villageModeKey + AppSession.getInstance().getUserId();
    }

    public static void setVillageMode(boolean isVillageMode) {
        if (EfixPatchProxy.proxyStaticWithByte(isVillageMode ? (byte) 1 : (byte) 0, 2630).intercepted) {
            return;
        }
        getStore().putBoolean(getVillageModeKeyForUser(), isVillageMode);
    }

    public static boolean isVillageMode() {
        PatchResult patchResult = EfixPatchProxy.proxyStatic(2632);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        }
        return getStore().getBoolean(getVillageModeKeyForUser(), false);
    }
}
