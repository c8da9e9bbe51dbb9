package com.android.efix.load;

final class LoadStats {
    final static LoadStats INSTANCE = new LoadStats();

    boolean loadAttempted;
    boolean prepareResult;
    boolean patchApplied;
    Long lastVersion;

    long loadStartTime;
    long applyStartTime;
    long prepareTime;
    long lastApplyTime;
    long lastCheckTime;
    boolean debugMode;
    Boolean enabledFlag;

}
