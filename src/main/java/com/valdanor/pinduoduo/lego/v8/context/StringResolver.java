/*
 * Declares a string store editable by key and readable by key or integer id.
 */
package com.valdanor.pinduoduo.lego.v8.context;

public interface StringResolver {
    void clearAll();
    void removeKey(String key);
    void putString2(String key, String value);
    String getStringById(int id);
    String getStringByKey(String key);
}
