package com.valdanor.pinduoduo.kv;

/**
 * onOpenEnd fires after MMKV.mmkvWithID even when the open throws.
 */
public interface OpenListener {

    void onOpenStart(ModuleInfo module);

    void onOpenEnd(ModuleInfo moduleInfo);
}
