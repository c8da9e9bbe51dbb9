package com.valdanor.pinduoduo.module;

/**
 * The business modules that own key-value stores. A store built for a module is named after it
 * (KvStoreFactory prefixes the module's name), so two modules' stores of one simple name stay apart.
 */
public enum BizModule {
    Almighty,
    BS,
    FAS,
    HX,
    Image,
    Lego,
    Network,
    Papm,
    Startup;

    public String getName() {
        return name();
    }
}
