/*
 * Singleton facade over the FeatureSwitch class registered in ShellClasses. Each public method
 * first calls the synchronized ensureFeatureSwitch, then forwards to the instance. With no
 * instance it returns false or null, or does nothing, and reports no missing-implementation error.
 * Public method names do not match the delegated methods one to one, so check the mapping before
 * changing either side.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public class FeatureSwitchShell {

    private volatile static FeatureSwitchShell instance = null;
    private FeatureSwitch featureSwitch;

    public static FeatureSwitchShell getInstance() {
        if (instance == null) {
            synchronized (FeatureSwitchShell.class) {
                if (instance == null) {
                    instance = new FeatureSwitchShell();
                }
            }
        }
        return instance;
    }

    private FeatureSwitchShell() {}
    /**
     * Builds the registered class via its no-argument constructor. Returns null when the class is
     * unset or construction throws.
     */
    private FeatureSwitch createFeatureSwitch() {
        Class<? extends FeatureSwitch> cls = ShellClasses.featureSwitchClass;
        if (cls != null) {
            try {
                return cls.newInstance();
            } catch (Exception e) {
                LogShell.getInstance().errorWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    /**
     * Synchronized lazy init: concurrent first calls share a single instance. Failure
     * leaves null and is retried next call.
     */
    private synchronized void ensureFeatureSwitch() {
        if (featureSwitch == null) {
            featureSwitch = createFeatureSwitch();
        }
    }

    /**
     * Answers with isAvailableFlag, not isSupportedFlag.
     */
    public boolean isSupported() {
        ensureFeatureSwitch();
        return featureSwitch == null ? false : featureSwitch.isAvailableFlag();
    }

    /**
     * Answers with isSupportedFlag.
     */
    public boolean isEnabled() {
        ensureFeatureSwitch();
        return featureSwitch == null ? false : featureSwitch.isSupportedFlag();
    }

    /**
     * With no instance, registration is a silent no-op. The observer is not stored, so it has to
     * be registered again once an implementation exists.
     */
    public void registerObserver(FeatureSwitch.StateObserver observer) {
        ensureFeatureSwitch();
        if (featureSwitch == null) {
            return;
        }

        featureSwitch.addObserver(observer);
    }

    public void unregisterObserver(FeatureSwitch.StateObserver observer) {
        ensureFeatureSwitch();
        if (featureSwitch == null) {
            return;
        }

        featureSwitch.removeObserver(observer);
    }

    public FeatureSwitch.AnalysisResult getAnalysisResult() {
        ensureFeatureSwitch();
        if (featureSwitch == null) {
            return null;
        }

        return featureSwitch.getAnalysis();
    }

    public FeatureSwitch.StatsSnapshot getStats() {
        ensureFeatureSwitch();
        return featureSwitch == null ? null : featureSwitch.getStats();
    }

    /**
     * Answers with isPreferred, which defaults to false.
     */
    public boolean isActive() {
        ensureFeatureSwitch();
        return featureSwitch == null ? false : featureSwitch.isPreferred();
    }

    /**
     * Returns getModelName's value. This is null when no instance exists or the implementation
     * keeps the default.
     */
    public String getSnapshot() {
        ensureFeatureSwitch();
        return featureSwitch == null ? null : featureSwitch.getModelName();
    }

    public void setStateListener(FeatureSwitch.StateListener listener) {
        ensureFeatureSwitch();
        if (featureSwitch == null) {
            return;
        }

        featureSwitch.setStateListener(listener);
    }

    /**
     * Answers with isRunningFlag.
     */
    public boolean isReady() {
        ensureFeatureSwitch();
        return featureSwitch == null ? false : featureSwitch.isRunningFlag();
    }
}
