/*
 * Base for debug overrides of config values. saveSetData writes a key-value map into the mDataMMKV
 * store and passes the changed keys to dispatchChange. clear removes one key or every key and
 * reports the same way. enable records the flag and then calls initKv, which subclasses implement.
 * Subclasses also turn scanned data into entries through setScanData. shouldIntercept reports only
 * the enable flag.
 */
package com.valdanor.pinduoduo.arch.config.debugger;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.util.DummyMyMMKV;
import com.valdanor.pinduoduo.arch.config.util.MUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class IDebugger {

    /**
     * Volatile so that a flag changed by enable is seen by threads calling shouldIntercept.
     */
    protected volatile boolean mEnable;
    protected MyMMKV mDataMMKV;
    protected String module;
    private static final String TAG = "Apollo.IDebugger";

    public IDebugger() {
        // Placeholder store, so methods called before initKv do not hit a null field.
        mDataMMKV = new DummyMyMMKV();
    }

    protected abstract void initKv();

    public abstract String getSerializeResource();

    protected abstract void dispatchChange(List<String> changedConfig);

    public void enable(boolean e) {
        Logger.i(TAG, module + " Debugger enable: " + e);
        mEnable = e;
        initKv();
    }

    public void clear(String key) {
        // Outside the main process nothing is removed and no change is dispatched.
        if (!MUtils.isMainProcess()) {
            return;
        }
        Logger.i(TAG, module + " remove key: " + key);
        List<String> changedKey = new ArrayList<>();
        if (key != null) {
            // A key with no stored value is not reported, so dispatchChange may receive an empty
            // list.
            if (mDataMMKV.get(key, null) != null) {
                mDataMMKV.remove(key);
                changedKey.add(key);
            }
        } else {
            String[] allKeys = mDataMMKV.getAllKeys();
            if (allKeys != null && allKeys.length > 0) {
                mDataMMKV.clear();
                changedKey.addAll(Arrays.asList(allKeys));
            }
        }
        dispatchChange(changedKey);
    }

    protected void saveSetData(Map<String, String> setData, IDebuggerPrepareListener debuggerPrepareListener) {
        if (setData == null || SafeCalls.size(setData) <= 0) {
            return;
        }
        List<String> changedKey = new ArrayList<>();
        for (Map.Entry<String, String> item : setData.entrySet()) {
            if (item == null) {
                continue;
            }
            mDataMMKV.put(item.getKey(), item.getValue());
            changedKey.add(item.getKey());
        }
        // The listener runs after every entry is stored and before dispatchChange is called.
        if (debuggerPrepareListener != null) {
            debuggerPrepareListener.onPrepared();
        }
        dispatchChange(changedKey);
    }

    public boolean shouldIntercept(String key) {
        // The key is ignored, so while enabled every key is intercepted.
        return mEnable;
    }

    public abstract void setScanData(String setData, String getUrl, IDebuggerPrepareListener debuggerPrepareListener);
}
