// Stand-in for the Brivavio scan-key system service (the device's trigger keys): keeps the
// registered callbacks with the key codes they asked for.
package com.brivavio.scankey;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScanKeyService {
    private static final ScanKeyService INSTANCE = new ScanKeyService();
    private final Map<IKeyEventCallback, String> callbacks = new LinkedHashMap<>();

    public static ScanKeyService getInstance() {
        return INSTANCE;
    }

    /** keyCodes: comma-separated key codes, e.g. "248,249,250". */
    public synchronized void registerCallback(IKeyEventCallback callback, String keyCodes) {
        callbacks.put(callback, keyCodes);
    }

    public synchronized void unregisterCallback(IKeyEventCallback callback) {
        callbacks.remove(callback);
    }
}
