/*
 * A typed key-value parameter store with one getter and one setter per value type. Every setter
 * returns an IParameter, so several settings can be chained in one expression.
 */
package com.valdanor.pdd_av_fundation.pddplayer.constant;

public interface IParameter {
    boolean getBoolean(String key);

    float getFloat(String key);

    int getInt32(String key);

    long getInt64(String key);

    Object getObject(String key);

    String getString(String key);

    IParameter setBoolean(String key, boolean value);

    IParameter setFloat(String key, float value);

    IParameter setInt32(String key, int value);

    IParameter setInt64(String key, long value);

    IParameter setObject(String key, Object value);

    IParameter setString(String key, String value);
}
