/*
 * Holds device and account identifiers in the "station_secure" store. Changing the id broadcasts
 * an app-info-changed message.
 */
package com.melvetor.android.common.prefs;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;

public class SecurePrefs {
    private static KvStore prefs;

    static KvStore getPrefs() {
        // Opened on first use and cached in the static field.
        if (prefs == null) {
            prefs = KvStoreFactory.getStore("station_secure", true);
        }
        return prefs;
    }

    public static String getPddId() {
        return getPrefs().getString("station_pdd_id", "");
    }

    public static void setPddId(String pddId) {
        // When the value is unchanged and the flag is on, the method returns without writing or
        // broadcasting. For example, with "a" stored, setting "a" sends nothing. With the flag
        // off, every call writes and broadcasts.
        if (TextUtils.equals(getPddId(), pddId) && AbTest.isTrue("ab_fix_app_info_broadcast_23700", true)) {
            return;
        }
        getPrefs().putString("station_pdd_id", pddId);
        if (AbTest.isTrue("ab_notify_titan_user_info_change", true)) {
            // A failure to send is only logged, because the new value is already stored.
            try {
                JsonMessage jsonMessage = new JsonMessage();
                jsonMessage.name = "message_app_info_changed";
                MessageCenter2.getInstance().sendMessageOptionally(jsonMessage, true);
            } catch (Exception e) {
                Logger.e("SecureMmkv", e);
            }
        }
    }

    public static String getApiUid() {
        return getPrefs().getString("station_api_uid", "");
    }

    public static String getDeviceId() {
        return getPrefs().getString("station_device_id", "");
    }

    public static void setDeviceId(String deviceId) {
        getPrefs().putString("station_device_id", deviceId);
    }

    public static String getUniqueId() {
        return getPrefs().getString("station_unique_id", "");
    }

    public static void setUniqueId(String uniqueId) {
        getPrefs().putString("station_unique_id", uniqueId);
    }
}
