/*
 * Abstract entry point for the config manager, with a lazily created process-wide singleton that
 * is always a MangoManagerImplV2; initManager creates it if needed and runs init.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.mango.newstartup.MangoManagerImplV2;

public abstract  class MangoManager {

    /**
     * volatile so a thread passing the unlocked null check sees a fully constructed instance.
     */
    private static volatile MangoManager INSTANCE;

    public static MangoManager get() {
        if (INSTANCE == null) {
            // Double-checked locking on the implementation's class object means concurrent first
            // calls create only one instance.
            synchronized (MangoManagerImplV2.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MangoManagerImplV2();
                }
            }
        }
        return INSTANCE;
    }


    public static void initManager() {
        get().init();
    }

    /**
     * Protected, so outside callers go through initManager, which obtains the singleton first.
     */
    protected abstract void init();


    public abstract void explicitUpdate(String cv);

    public abstract void onConfigVersion(String cv, boolean immediately);


    public abstract String getPresetCvv();

    public abstract String getCurCv();

    public abstract String getCurCVV();

    public abstract Object getSaveFlagLock();

    public abstract boolean clear();

    public abstract boolean getIsUpdatingDuringProcess();

    public abstract String get(final String key, final String defaultValue);

    public abstract boolean hasInitPreset();

    public abstract void finishInitPreset();
}
