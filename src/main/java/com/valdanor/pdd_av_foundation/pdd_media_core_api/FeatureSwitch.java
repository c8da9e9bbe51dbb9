/*
 * Feature contract that reports three status flags, an analysis gain and a snapshot of nine float
 * statistics. Observer registration, the state listener, the preference flag and the model name
 * are defaults that do nothing or return false or null. FeatureSwitchShell wraps it.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public interface FeatureSwitch {

    class AnalysisResult {
        public float gain;
    }

    class StatsSnapshot {
        public float meanValue;
        public float maxValue;
        public float minValue;
        public float varianceValue;
        public float peakValue;
        public float floorValue;
        public float ceilValue;
        public float rangeValue;
        public float ratioValue;
    }

    interface StateObserver {

    }

    interface StateListener {

    }

    boolean isAvailableFlag();
    boolean isSupportedFlag();
    boolean isRunningFlag();

    default void addObserver(StateObserver observer) {}
    default void removeObserver(StateObserver observer) {}

    AnalysisResult getAnalysis();
    StatsSnapshot getStats();

    default boolean isPreferred() {return false;}

    default void setStateListener(StateListener listener) {}
    default String getModelName() {return null;}
}
