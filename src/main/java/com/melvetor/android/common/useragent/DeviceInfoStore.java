package com.melvetor.android.common.useragent;

import com.valdanor.pinduoduo.basekit.user.session.UserSession;

/**
 * 设备 ID 的读写（通过 basekit UserSession）
 */
public class DeviceInfoStore {

    public static void saveDeviceIds(String deviceId, String uniqueId) {
        UserSession.getInstance().getPrefs().setDeviceId(deviceId);
        UserSession.getInstance().getPrefs().setUniqueId(uniqueId);
    }

    public static String loadDeviceId() {
        return UserSession.getInstance().getPrefs().getDeviceId();
    }
}
