/*
 * Contract returning an IMMKV store for a module name and process mode.
 */
package com.valdanor.pinduoduo.oaid.interfaces.mmkv;

public interface IMMKVCompat {
    IMMKV module(String moduleName, boolean multiProcess);
}
