/*
 * Implements IParameter by forwarding every typed get and set to an ICoreParameter, so the keys,
 * defaults and storage are whatever that core object provides. Setters return this with the
 * narrower Parameter type, which keeps chained calls on the concrete class.
 */
package com.valdanor.pdd_av_fundation.pddplayer.constant;

import com.media.tronplayer.property.CoreParameter;
import com.media.tronplayer.property.ICoreParameter;

public class Parameter implements IParameter {
    private static final String TAG = "player/Parameter";
    /**
     * This is the only state the class has. Each getter reads it and each setter writes it.
     */
    private ICoreParameter mCoreParameter;

    public Parameter() {
        // When no store is given, a fresh CoreParameter is created, so the instance starts with
        // its own empty store.
        mCoreParameter = new CoreParameter();
    }

    public Parameter(ICoreParameter coreParameter) {
        // The reference is stored as is, so writes through this Parameter and through the caller's
        // ICoreParameter reach the same object.
        this.mCoreParameter = coreParameter;
    }

    @Override
    public boolean getBoolean(String key) {
        return mCoreParameter.getBoolean(key);
    }

    @Override
    public float getFloat(String key) {
        return mCoreParameter.getFloat(key);
    }

    @Override
    public int getInt32(String key) {
        return mCoreParameter.getInt32(key);
    }

    @Override
    public long getInt64(String key) {
        return mCoreParameter.getInt64(key);
    }

    @Override
    public Object getObject(String key) {
        return mCoreParameter.getObject(key);
    }

    @Override
    public String getString(String key) {
        return mCoreParameter.getString(key);
    }

    @Override
    public Parameter setBoolean(String key, boolean value) {
        mCoreParameter.setBoolean(key, value);
        return this;
    }

    @Override
    public Parameter setFloat(String key, float value) {
        mCoreParameter.setFloat(key, value);
        return this;
    }

    @Override
    public Parameter setInt32(String key, int value) {
        mCoreParameter.setInt32(key, value);
        return this;
    }

    @Override
    public Parameter setInt64(String key, long value) {
        mCoreParameter.setInt64(key, value);
        return this;
    }

    @Override
    public Parameter setObject(String key, Object value) {
        mCoreParameter.setObject(key, value);
        return this;
    }

    @Override
    public Parameter setString(String key, String value) {
        mCoreParameter.setString(key, value);
        return this;
    }
}
