/*
 * Writes the device and unique IDs into AppSession's preferences and reads the device ID back,
 * fetching the AppSession singleton afresh on every call.
 */
package com.melvetor.android.common.useragent;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;

/**
 * 设备 ID 的读写（通过 basekit UserSession）
 */
public class DeviceInfoStore {

    public static void saveDeviceIds(String deviceId, String uniqueId) {
        AppSession.getInstance().getPrefs().setDeviceId(deviceId);
        AppSession.getInstance().getPrefs().setUniqueId(uniqueId);
    }

    public static String loadDeviceId() {
        return AppSession.getInstance().getPrefs().getDeviceId();
    }
}
