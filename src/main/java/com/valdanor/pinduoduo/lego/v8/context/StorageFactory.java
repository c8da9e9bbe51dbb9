/*
 * Supplies storage: local storage as a new MmkvStorage on its fixed store id, and memory storage
 * as a fresh, empty MemoryStorage on each call.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import com.valdanor.pinduoduo.lego.dependency.ExtensionProvider;

public class StorageFactory implements ExtensionProvider {
    @Override
    public StringResolver createLocalStorage(LegoContext context) {
        return new MmkvStorage(context);
    }

    @Override
    public StringResolver createMemoryStorage() {
        return new MemoryStorage();
    }

}
