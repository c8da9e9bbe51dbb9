/*
 * Keeps the configuration class chosen through setImplClass, falling back to DefaultConfig. Each
 * getInstance call passes that class and the last instance to FaceInitShell.instantiate.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.service;

import com.valdanor.pinduoduo.faceantispoofing.init.FaceInitShell;

public class ServiceLocator {
    private static Class<? extends AntiSpoofingConfig> implClass;
    private static AntiSpoofingConfig instance;

    public static void setImplClass(Class<? extends AntiSpoofingConfig> config) {
        implClass = config;
        // Clearing the instance means the next getInstance call passes null rather than an object
        // of the old class.
        instance = null;
    }

    public static AntiSpoofingConfig getInstance() {
        Class<? extends AntiSpoofingConfig> clazz = implClass;
        if (clazz == null) {
            clazz = DefaultConfig.class;
        }
        instance = FaceInitShell.instantiate(clazz, instance);
        return instance;
    }
}
