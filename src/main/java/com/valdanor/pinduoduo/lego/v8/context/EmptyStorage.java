/*
 * Null-object StringResolver: both lookups return the empty string instead of null, and writes,
 * removals and clears are discarded.
 */
package com.valdanor.pinduoduo.lego.v8.context;

public class EmptyStorage implements StringResolver {
    @Override
    public String getStringById(int index) {
        return "";
    }

    @Override
    public String getStringByKey(String key) {
        return "";
    }

    @Override
    public void putString2(String key, String val) {

    }

    @Override
    public void removeKey(String key) {

    }

    @Override
    public void clearAll() {

    }
}
