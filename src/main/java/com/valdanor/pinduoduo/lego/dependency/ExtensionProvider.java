/*
 * Storage factory that LegoDependency.registerBridge hands to LegoContext.setLocalStorageFactory;
 * it builds per-context local storage and context-free memory storage, both as StringResolver.
 */
package com.valdanor.pinduoduo.lego.dependency;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.StringResolver;

public interface ExtensionProvider {
    StringResolver createLocalStorage(LegoContext p0);

    StringResolver createMemoryStorage();
}
