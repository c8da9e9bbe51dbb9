/*
 * Stores named values of six kinds in one HashMap, each wrapped in a ValueItem tagged by the
 * setter that wrote it. A getter returns the stored value only when the tag equals its own kind. A
 * missing key quietly gives the getter's default, while a tag mismatch gives the default plus an
 * error log line. Setters replace any earlier entry for the key, whatever its kind, and return
 * this instance so calls can be chained.
 */
package com.media.tronplayer.property;

import android.util.Log;

import com.media.tronplayer.property.ValueItem.ItemType;

import java.util.HashMap;
import java.util.Map;

public class CorePlayParameter implements ICoreParameter {

    private static final String TAG = "player/Parameter";
    /**
     * Maps each key to one tagged value, so a later set of any kind overwrites the earlier entry.
     */
    private Map<String, ValueItem> mValues;

    public CorePlayParameter() {
        mValues = new HashMap<>();
    }

    @Override
    public boolean getBoolean(String key) {
        ValueItem valueItem = mValues.get(key);
        if (valueItem != null) {
            // The tag is compared exactly, so nothing is converted between kinds. The cast below
            // runs only when the tag says the boxed value is a Boolean.
            if (valueItem.mType == ItemType.TYPE_BOOLEAN) {
                return (boolean) valueItem.mValue;
            } else {
                Log.e(TAG, " getBoolean key : " + key + " value type is Invalid!");
            }
        }
        // Reached for both a missing key and a wrong tag.
        return false;
    }

    @Override
    public float getFloat(String key) {
        ValueItem valueItem = mValues.get(key);
        if (valueItem != null) {
            if (valueItem.mType == ItemType.TYPE_FLOAT) {
                return (float) valueItem.mValue;
            } else {
                Log.e(TAG, " getFloat key : " + key + " value type is Invalid!");
            }
        }
        return 0;
    }

    @Override
    public int getInt32(String key) {
        ValueItem valueItem = mValues.get(key);
        if (valueItem != null) {
            if (valueItem.mType == ItemType.TYPE_INT32) {
                return (int) valueItem.mValue;
            } else {
                Log.e(TAG, " getInt32 key : " + key + " value type is Invalid!");
            }
        }
        return 0;
    }

    @Override
    public long getInt64(String key) {
        ValueItem valueItem = mValues.get(key);
        if (valueItem != null) {
            if (valueItem.mType == ItemType.TYPE_INT64) {
                return (long) valueItem.mValue;
            } else{
                Log.e(TAG, " getInt64 key : " + key + " value type is Invalid!");
            }
        }
        return 0;
    }

    @Override
    public Object getObject(String key) {
        ValueItem valueItem = mValues.get(key);
        if (valueItem != null) {
            if (valueItem.mType == ItemType.TYPE_OBJECT) {
                // Returned as stored. setObject may have stored null, and that reads the same as a
                // missing key.
                return valueItem.mValue;
            } else {
                Log.e(TAG, " getObect key : " + key + " value type is Invalid!");
            }
        }
        return null;
    }

    @Override
    public String getString(String key) {
        ValueItem valueItem = mValues.get(key);
        if (valueItem != null) {
            if (valueItem.mType == ItemType.TYPE_STRING) {
                // setString accepts null, so this can return null even though a missing key gives
                // an empty string.
                return (String) valueItem.mValue;
            } else {
                Log.e(TAG, " getString key : " + key + " value type is Invalid!");
            }
        }

        return "";
    }

    @Override
    public ICoreParameter setBoolean(String key, boolean val) {
        // Example: setInt32(k, 5) then setBoolean(k, true) leaves only the boolean. A later
        // getInt32(k) logs an error and returns 0.
        mValues.put(key, new ValueItem(ItemType.TYPE_BOOLEAN, val));
        return this;
    }

    @Override
    public ICoreParameter setFloat(String key, float val) {
        mValues.put(key, new ValueItem(ItemType.TYPE_FLOAT, val));
        return this;
    }

    @Override
    public ICoreParameter setInt32(String key, int val) {
        mValues.put(key, new ValueItem(ItemType.TYPE_INT32, val));
        return this;
    }

    @Override
    public ICoreParameter setInt64(String key, long val) {
        mValues.put(key, new ValueItem(ItemType.TYPE_INT64, val));
        return this;
    }

    @Override
    public ICoreParameter setObject(String key, Object val) {
        mValues.put(key, new ValueItem(ItemType.TYPE_OBJECT,val));
        return this;
    }

    @Override
    public ICoreParameter setString(String key, String val) {
        mValues.put(key, new ValueItem(ItemType.TYPE_STRING, val));
        return this;
    }

}
