/*
 * Declares typed getters and chainable setters for string-keyed values, one pair per kind: int32,
 * int64, float, boolean, string and object. Setters return the parameter object, which
 * CorePlayParameter does by returning itself.
 */
package com.media.tronplayer.property;

public interface ICoreParameter {
    /**
     * 根据key和type获取不同的值
     *
     * @param key
     * @return
     */
    int getInt32(String key);

    long getInt64(String key);

    float getFloat(String key);

    boolean getBoolean(String key);

    String getString(String key);

    Object getObject(String key);

    /**
     * 根据key和type设置不同的值
     *
     * @param key
     * @param val
     * @return
     */
    ICoreParameter setInt32(String key, int val);

    ICoreParameter setInt64(String key, long val);

    ICoreParameter setFloat(String key, float val);

    ICoreParameter setBoolean(String key, boolean val);

    ICoreParameter setString(String key, String val);

    ICoreParameter setObject(String key, Object val);
}
