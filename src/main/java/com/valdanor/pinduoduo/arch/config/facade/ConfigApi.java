/*
 * Contract for the config store: loading raw config bytes with a completion callback, lookups with
 * defaults, parsing, clearing and forcing updates.
 */
package com.valdanor.pinduoduo.arch.config.facade;

import com.valdanor.pinduoduo.arch.config.asset.ConfigCallback;

import java.util.Map;

public interface ConfigApi {

    void load(byte[] data, ConfigCallback callback);

    String getString(String key, String defValue);

    Map<String, String> parseConfigMap(byte[] data);

    void clear2();

    void setForceUpdate(boolean forceUpdate);
}
