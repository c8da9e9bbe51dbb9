package com.valdanor.express.serial;

import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device serial number: the providers registered (at start-up, on PDAs) are asked in the order
 * they were registered, and the first non-empty answer wins.
 */
public class SerialManager {
    private static final List<SerialProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    public static void registerProvider(SerialProvider provider) {
        if (provider != null) {
            PROVIDERS.add(provider);
        }
    }

    /**
     * "" when no provider knows it.
     */
    public static String getSerial() {
        for (SerialProvider provider : PROVIDERS) {
            String serial = provider.getSerialNo();
            if (!TextUtils.isEmpty(serial)) {
                return serial.trim();
            }
        }
        return "";
    }
}
