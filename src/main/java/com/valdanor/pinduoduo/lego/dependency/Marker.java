package com.valdanor.pinduoduo.lego.dependency;

/**
 * Listener for a config value read through LegoHost.getConfigStringWithOptions: told the value's
 * new text when the config changes (LegoAbFlags' setters re-parse it).
 */
public interface Marker {
    void onConfigChanged(String value);
}
