package com.valdanor.pinduoduo.kv;

import com.tencent.mmkv.MMKV;

import java.util.Set;

/**
 * A store over an opened MMKV instance, telling the hook listener of string puts. Writes can be
 * turned off (the factory does so when the disk is nearly full); reads go on.
 */
class MMKVProxy extends SharedPreferenceProxy {
    private final MMKV mmkv;
    private volatile boolean writeEnabled = true;
    private HookListener hookListener;
    private ErrorReporter errorReporter;
    private TimingReporter timingReporter;

    MMKVProxy(MMKV mmkv, ModuleInfo moduleInfo) {
        super(mmkv, moduleInfo);
        this.mmkv = mmkv;
    }

    void setHookListener(HookListener hookListener) {
        this.hookListener = hookListener;
    }

    void setErrorReporter(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    void setTimingReporter(TimingReporter timingReporter) {
        this.timingReporter = timingReporter;
    }

    void setWriteEnabled(boolean writeEnabled) {
        this.writeEnabled = writeEnabled;
    }

    long totalSize() {
        return mmkv.totalSize();
    }

    @Override
    protected boolean canWrite() {
        return writeEnabled;
    }

    @Override
    public String[] allKeys() {
        String[] keys = mmkv.allKeys();
        return keys == null ? new String[0] : keys;
    }

    @Override
    public boolean containsKey(String keyName) {
        return mmkv.containsKey(keyName);
    }

    @Override
    public Editor putString(String s, String s1) {
        if (hookListener != null) {
            hookListener.onStringPut(moduleInfo, s, s1);
        }
        return super.putString(s, s1);
    }

    @Override
    public Editor putStringSet(String s, Set<String> set) {
        if (hookListener != null) {
            hookListener.onStringSetPut(moduleInfo, s, set);
        }
        return super.putStringSet(s, set);
    }
}
