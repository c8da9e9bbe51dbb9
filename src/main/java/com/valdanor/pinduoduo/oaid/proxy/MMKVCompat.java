/*
 * Static entry point that opens IMMKV stores by delegating to an IMMKVCompat implementation, which
 * is fetched lazily from AdapterImplContainer and cached in a volatile field.
 */
package com.valdanor.pinduoduo.oaid.proxy;

import com.valdanor.pinduoduo.oaid.AdapterImplContainer;
import com.valdanor.pinduoduo.oaid.interfaces.mmkv.IMMKV;
import com.valdanor.pinduoduo.oaid.interfaces.mmkv.IMMKVCompat;

public class MMKVCompat {
    private MMKVCompat(){

    }

    private static volatile IMMKVCompat impl;

    private static IMMKVCompat impl(){
        if(impl == null){
            impl = AdapterImplContainer.getImpl(IMMKVCompat.class);
        }
        return impl;
    }

    /**
     * Passes both arguments through unchanged.
     */
    public static IMMKV module(String moduleName, boolean multiProcessMode){
        return impl().module(moduleName, multiProcessMode);
    }
}
