/*
 * Receives migration totals, per-component migration results and update-direction reports;
 * DefaultMigrateReporter sends each one as detailed stats.
 */
package com.valdanor.pinduoduo.arch.vita.patch;

public interface MigrateReporter {

    void reportMigrateSum(long localCompCount, long oldDirCompCount, long shouldMigrateCount);

    void reportMigrateResult(String compName, String result, String version, String failType, String errorMsg);

    void reportUpdate(String compName, String mode, String oldVersion, String version);
}
