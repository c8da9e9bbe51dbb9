/*
 * Java side of the native CMT reporter. loadLibrary loads cmtreport and records whether that
 * worked, and the native methods carry collected data, report strategy, freeze state and send
 * results into the library. A single static callback, set through setCallback, is read by
 * InterfaceForCmtReportNative when native code hands back data to send.
 */
package com.valdanor.pinduoduo.report.cmt;

import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.util.SoLoaderUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Java entry of the CMT reporter; the reporting logic lives in the native library.
 */
public class CmtReporter {

    private static final String TAG = "CMT.CmtReporter";

    public static final String CMT_LIB_NAME = "cmtreport";

    /**
     * SOURCE retention means the annotation is discarded at compilation, so only the plain int
     * constants remain at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestStatus {

        int CMT_REQUEST_RETURNED = 0;

        int CMT_REQUEST_FAILED = 1;

        int CMT_REQUEST_NO_NETWORK = 2;
    }

    /**
     * Static and shared across the whole process: a later setCallback replaces the earlier one,
     * and setting null stops forwarding because the reader skips a null callback.
     */
    private static CmtReportNativeCallback sCallback;

    protected static CmtReportNativeCallback getCallback() {
        return sCallback;
    }

    public static void setCallback(CmtReportNativeCallback callback) {
        sCallback = callback;
    }

    private static boolean loadSoSuccess = false;

    public static native void init(String path);

    public static boolean isSoLoadSuccess() {
        return loadSoSuccess;
    }

    public static void loadLibrary() {
        // Catches Throwable, so a missing or broken library is logged rather than thrown. Callers
        // should check isSoLoadSuccess first, since calling a native method without its library
        // throws UnsatisfiedLinkError.
        try {
            Log.i(TAG, "loadLibrary lib" + CMT_LIB_NAME + ".so");
            SoLoaderUtil.loadSo(CMT_LIB_NAME);
            loadSoSuccess = true;
        } catch (Throwable e1) {
            Log.e(TAG, SafeCalls.formatSafely("loadLibrary (%s) error : %s", CMT_LIB_NAME, Log.getStackTraceString(e1)));
            loadSoSuccess = false;
        }
    }

    public static native void setClientVersion(String version);

    public static native void cmtDataCollect(String key, String data);

    public static native void cmtByteDataCollect(String key, byte[] data);

    public static native void cmtByteDataCollectRapidly(String key, byte[] data);

    public static native void flush(String key);

    public static native void setReportStrategy(int reportOldDataMaxMinutes,int reportBatchSize,int reportMinBatchSize,int reportIntervalSeconds);

    public static native void cmtSendCallback(long requestIdx, String responseBody, int requestStatus,
                                              long loadRequestFinishTime);

    public static native void cmtUnFreeze(boolean unfreeze);

    public static native void setStorageExpires(boolean active, int maxSize, int expires);

    public static native void cmtFreeze();

    public static native void setAb(boolean ab);

}
