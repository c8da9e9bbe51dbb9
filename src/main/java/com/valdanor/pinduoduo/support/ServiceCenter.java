package com.valdanor.pinduoduo.support;

import com.valdanor.core.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance of each {@link LifecycleComponent} class, made on first request.
 */
public class ServiceCenter {

    private static final String TAG = "ServiceCenter";

    private static final Map<Class<?>, LifecycleComponent> services = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T extends LifecycleComponent> T getService(Class<T> clazz) {
        LifecycleComponent service = services.get(clazz);
        if (service == null) {
            try {
                service = clazz.newInstance();
            } catch (Exception e) {
                Logger.e(TAG, "create service " + clazz.getName() + " failed", e);
                return null;
            }
            services.put(clazz, service);
            service.attach();
        }
        return (T) service;
    }
}
