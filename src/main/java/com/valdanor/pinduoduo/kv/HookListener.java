package com.valdanor.pinduoduo.kv;

import com.tencent.mmkv.MMKVDataWithCode;

import java.util.Set;

/**
 * The factory passes this listener, possibly null, to every MMKVProxy it creates.
 */
public interface HookListener {

    void onStringPut(ModuleInfo moduleInfo, String key, String value);

    void onStringSetPut(ModuleInfo moduleInfo, String key, Set<String> values);

    void onDataGet(ModuleInfo moduleInfo, MMKVDataWithCode dataWithCode);

    void onDataPut(ModuleInfo moduleInfo, MMKVDataWithCode data);
}
