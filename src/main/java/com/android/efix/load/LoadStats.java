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

    /**
     * What this process's patch load did and what it cost: written by the loader, read by the
     * checks and the cost report after it.
     */
    static final class PerfStatsFields {
        static long startupLoadCost;
        static long handlerInitCost;
        static long classLoaderCost;
        static long parseInfoCost;
        static long totalCost;
        // null until a load was applied or failed
        static Boolean applySuccess;
        static Long failedPatchVersion;
        static boolean hasException;
        static boolean patchFileMissing;
        static boolean watchDogHit;
    }

}
