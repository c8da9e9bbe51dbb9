package tellevik;

import android.app.ActivityManager;

/**
 * Follows the ANR capture step by step: SIGQUIT received, checked, the trace dumped, the ANR
 * confirmed or not, and the errors on the way. Times are in milliseconds.
 */
public interface AnrCallback {

    void receiveSigquit(long anrTime);

    void onNativeCrashHappen(long anrTime);

    void onAnrHappen(long anrTime);

    void receiveSigquitV2(long sigquitTime, long flags);

    void sigquitTooFrequent(long sigquitTime, long lastAnrTime);

    void sigquitCallbackNotAnr(int checkerResult);

    void sigquitNotAnr(int checkResult, long costTime);

    void onAnrHappenedV2(long triggerTime, int checkResult, long costTime);

    void anrTraceTargetError(String tombstoneDir, String appVersion);

    void byteHookInitFailed(int ret);

    void traceDumping(long sigquitTime, long dumpingSigquitTime);

    void startDumpTraceForSigquit(long sigquitTime, String path);

    void dumpTraceFinishForSigquit(int ret, String path, long costTime);

    void traceDumpNameError(String dumpedPath, String expectedPath);

    void sigQuitFastCallbackError(Throwable throwable);

    void confirmAnrHappenError(Throwable throwable);

    void findProcessErrorStateInfoForAnr(ActivityManager.ProcessErrorStateInfo info, long costTime);

    void onDumpFinishCallbackError(Throwable throwable);

    void waitConfirmAnrError(Throwable throwable);

    void waitTraceDumpError(Throwable throwable);

    void onSigquitCheckFinish(long sigquitTime, int checkResult, String dumpedTracePath, String anrTracePath);
}
