/*
 * Lazily brings up the native report library and keeps its upload strategy in step with foreground
 * state, network type and remote config. ensureInitialized runs init under a class lock. init
 * registers for config updates, asks InitCrashGuard for permission, loads "cmtreport", and
 * installs a native callback that builds request bodies and hands them to ReportRequestManager. It
 * then sets the version and strategy, prepares a per-process storage directory and calls
 * CmtReporter.init. initialized is set only at the very end, so an early return leaves the manager
 * retryable while enabled stays true.
 */
package com.valdanor.pinduoduo.pmm.cmt;

import android.app.PddActivityThread;
import android.util.Pair;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.basiccomponent.connectivity.NetworkChangeListener;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.pmm.config.PddReportConfiguration;
import com.valdanor.pinduoduo.pmm.request.ReportRequestManager;
import com.valdanor.netbar.base.storage.StorageCollectUtil;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.report.ZeusReporter;
import com.valdanor.pinduoduo.report.cmt.CmtReportNativeCallback;
import com.valdanor.pinduoduo.report.cmt.CmtReporter;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.storage.StorageScope;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

public class PddReportManager implements PddReportConfiguration.ReportConfigCallback {

    private volatile static PddReportManager instance = null;

    /**
     * Read outside the lock on the fast path, and written only after every init step has
     * succeeded.
     */
    private boolean initialized = false;
    /**
     * Becomes false only when InitCrashGuard denies init; after that ensureInitialized returns
     * false without retrying.
     */
    private boolean enabled = true;

    /**
     * Set when init finds the app in the background and freezes the native reporter; nothing in
     * this class clears it, so updateReportStrategy keeps choosing background values.
     */
    private boolean frozen = false;

    private SoLoader soLoader;

    public boolean abNetworkStrategy = false;

    /**
     * Added only at the end of a successful init, and recomputes the strategy on each network
     * change.
     */
    private final NetworkChangeListener networkListener = new NetworkChangeListener() {
        @Override
        public void onNetworkChanged() {
            updateReportStrategy();
        }
    };

    public static PddReportManager getInstance() {
        if (instance == null) {
            instance = SingletonHolder.INSTANCE;
        }
        return instance;
    }

    /**
     * Only UnsatisfiedLinkError from init is caught here; the return value tells whether init
     * reached its last step.
     */
    public boolean ensureInitialized() {
        if (initialized) {
            return true;
        }
        if (!enabled) {
            return false;
        }
        try {
            init();
        } catch (UnsatisfiedLinkError e) {
            Logger.e("PddReport.PddReportManager", "init throw:" + e);
        }
        return initialized;
    }

    private void init() {
        if (initialized) {
            return;
        }
        // The second check under the class lock lets only one thread run the init steps.
        synchronized (PddReportManager.class) {
            if (initialized) {
                return;
            }

            // Registration happens before the guard and library checks, so config updates can
            // reach updateReportStrategy even when init stops early; its native call catches
            // UnsatisfiedLinkError.
            PddReportConfiguration.getInstance().registerConfigListener(this);

            enabled = InitCrashGuard.getInstance().isAllowed();
            if (!enabled) {
                return;
            }

            if (soLoader == null) {
                soLoader = PMMReport.getInstance().getConfig();
            }
            // A failed load returns with initialized still false, so the next ensureInitialized
            // tries again.
            if (!soLoader.loadSo("cmtreport")) {
                return;
            }

            abNetworkStrategy = AbTest.instance().isFlowControl("ab_pmm_network_strategy_715", false);
            if (abNetworkStrategy) {
                CmtReporter.setAb(true);
            }

            // Zeus or gif URLs get a body from ZeusReporter, and PMM API URLs get an object body
            // plus a string body from PMMReport. Other URLs, or a thrown build error, leave both
            // null.
            CmtReporter.setCallback(new CmtReportNativeCallback() {
                @Override
                public void makeReportDataAndSend(String url, ByteBuffer[] dataList, int size, long requestBegin, String contentType) {
                    Object bodyData = null;
                    String body = null;
                    try {
                        if (ZeusReporter.getInstance().isZeusUrl(url) || ZeusReporter.getInstance().isGifUrl(url)) {
                            bodyData = ZeusReporter.getInstance().buildReportData(url, dataList, requestBegin, contentType);
                        } else if (PMMReport.getInstance().isPmmApi(url)) {
                            Pair<Object, String> pair = PMMReport.getInstance().makeReportData(url, dataList, size, requestBegin, contentType);
                            if (pair != null) {
                                bodyData = pair.first;
                                body = (String) pair.second;
                            }
                        }
                    } catch (Throwable e) {
                        reportException("makeReportData", e);
                    }

                    // The request is handed on even when no body was built, with null bodyData and
                    // body.
                    ReportRequestManager.getInstance().report(requestBegin, url, bodyData, body);

                }
            });

            String clientVersion = String.valueOf(PMMReport.getInstance().getAppVersionCode());
            if (!EmptyCheckUtils.isEmpty(clientVersion)) {
                setClientVersion(clientVersion);
            }

            // 应用冷启可能处在后台, 重新检查一下前后台
            if (PMMReport.getInstance().isBackground()) {
                // Freezing before the updateReportStrategy call below makes the first strategy use
                // background counts and intervals.
                CmtReporter.cmtFreeze();
                frozen = true;
                Logger.i("PddReport.PddReportManager", "init onBackground, cmtFreeze");
            }
            updateReportStrategy();

            File dirFile;
            try {
                // A null or failing files directory aborts init, leaving initialized false.
                dirFile = Storage.getFilesDir(NewBaseApplication.getContext(), StorageScope.CMT);
                if (dirFile == null) {
                    Logger.w("PddReport.PddReportManager", "dirFile == null");
                    return;
                }
            } catch (Exception e) {
                Logger.e("PddReport.PddReportManager", "getFilesDir occur exception: %s", e.toString());
                return;
            }

            if (!NullSafeOps.safeFileExists(dirFile)) {
                dirFile.mkdirs();
            }
            // Gives each process its own subdirectory under the files directory, named by
            // getProcessName.
            String cmtDirPath = dirFile.getAbsolutePath() + "/" + getProcessName() + "/";
            File cmtDir = new File(cmtDirPath);
            if (!NullSafeOps.safeFileExists(cmtDir)) {
                cmtDir.mkdirs();
            }
            String cmtFile = cmtDir.getAbsolutePath();

            try {
                // Converts bytes to megabytes: 5,242,880 bytes gives 5.00, which exceeds a limit
                // of 4 and turns on storage expiry with the configured expiry and cache report
                // count.
                float dirSize = (float) (StorageCollectUtil.getDirSize(cmtDir) / 1024.0 / 1024.0);
                int storageSizeLimit = PddReportConfiguration.getInstance().getStorageSizeLimit();
                Logger.i("PddReport.PddReportManager", "cmtDirSize:%s MB, storageSizeLimit:%d MB", new DecimalFormat("##0.00").format(dirSize), storageSizeLimit);
                if (dirSize > storageSizeLimit) {
                    CmtReporter.setStorageExpires(true, PddReportConfiguration.getInstance().getStorageExpires(), PddReportConfiguration.getInstance().getCacheReportCount());
                }
            } catch (Throwable throwable) {
                Logger.e("PddReport.PddReportManager", "setStorageExpires throw " + NullSafeOps.safeThrowableMessage(throwable));
            }

            // Native init receives the per-process directory path; File normalization drops the
            // trailing slash added when building it.
            initCmtReporter(cmtFile);
            NetworkUtils.addNetworkListener(networkListener);

            Logger.i("PddReport.PddReportManager", "init CmtReporterSuccess, file : %s", cmtFile);

            // Set last so that any early return above leaves a later call free to retry.
            initialized = true;
        }
    }

    /**
     * Uses background count and interval when frozen or in the background, otherwise the
     * foreground pair. A peak-period hit overrides initDelay, and wifi or mobile picks
     * backgroundAllowInterval. All four values go to the native reporter, with one retry on
     * UnsatisfiedLinkError.
     */
    private void updateReportStrategy() {
        int reportCount;
        int reportInterval;
        if (frozen || PMMReport.getInstance().isBackground()) {
            reportCount = PddReportConfiguration.getInstance().getBackgroundReportCount();
            reportInterval = PddReportConfiguration.getInstance().getBackgroundReportInterval();
        } else {
            reportCount = PddReportConfiguration.getInstance().getReportCount();
            reportInterval = PddReportConfiguration.getInstance().getReportInterval();
        }
        int initDelay = PddReportConfiguration.getInstance().getInitDelay();
        Pair<Boolean, Integer> hitPeakPeriod = PddReportConfiguration.getInstance().checkPeakPeriod();
        // For example, a checkPeakPeriod result of (true, 30) makes the delay 30 whatever
        // getInitDelay returned.
        if (UnboxGuard.unboxBoolean(hitPeakPeriod.first)) {
            initDelay = UnboxGuard.unboxInteger(hitPeakPeriod.second);
            Logger.i("PddReport.PddReportManager", "hitPeakPeriod, initDelay: " + initDelay);
        }

        int backgroundAllowInterval;
        // On wifi the value is read from the Wifi getter and otherwise from the Mobile getter.
        if (NetworkUtils.isWifiConnected(NewBaseApplication.getContext())) {
            backgroundAllowInterval = PddReportConfiguration.getInstance().getBackgroundAllowIntervalWifi();
        } else {
            backgroundAllowInterval = PddReportConfiguration.getInstance().getBackgroundAllowIntervalMobile();
        }

        try {// retry once on UnsatisfiedLinkError
            CmtReporter.setReportStrategy(reportCount, reportInterval, initDelay, backgroundAllowInterval);
        } catch (UnsatisfiedLinkError e) {
            Logger.e("PddReport.PddReportManager", "try once more, CmtReportSetReportStrategy, e:%s", e.toString());
            try {
                CmtReporter.setReportStrategy(reportCount, reportInterval, initDelay, backgroundAllowInterval);
            } catch (UnsatisfiedLinkError e2) {
                Logger.e("PddReport.PddReportManager", "try once more end, CmtReportSetReportStrategy, e2:%s", e2.toString());
            }
        }

        Logger.i("PddReport.PddReportManager", "CmtReportSetReportStrategy, count:%d, interval:%d, delay:%d, backgroundAllowInterval:%d, isFreeze:%b", reportCount, reportInterval, initDelay, backgroundAllowInterval, frozen);
    }

    /**
     * Tracked under module 30200 with code -3, distinct from the -6 that InitCrashGuard uses for
     * its crash-limit event.
     */
    private void reportException(String op, Throwable e) {
        ITracker.error().module(30200)
                .errorCode(-3)
                .msg(op + " has occur exception, exception : " + e)
                .track();
    }

    /**
     * The native call is retried once on UnsatisfiedLinkError, and a second failure is only
     * logged.
     */
    private void setClientVersion(String clientVersion) {
        try {
            CmtReporter.setClientVersion(clientVersion);
        } catch (UnsatisfiedLinkError e) {
            Logger.e("PddReport.PddReportManager", "try once more, CmtReporterSetClientVersion, e:%s", e.toString());
            try {
                CmtReporter.setClientVersion(clientVersion);
            } catch (UnsatisfiedLinkError e2) {
                Logger.e("PddReport.PddReportManager", "try once more end, CmtReporterSetClientVersion, e2:%s", e2.toString());
            }
        }
    }

    /**
     * Follows the same single-retry pattern; if both attempts fail, init still marks itself
     * initialized.
     */
    private void initCmtReporter(String cmtFile) {
        try {
            CmtReporter.init(cmtFile);
        } catch (UnsatisfiedLinkError e) {
            Logger.e("PddReport.PddReportManager", "try once more, CmtReporterInit, e:%s", e.toString());
            try {
                CmtReporter.init(cmtFile);
            } catch (UnsatisfiedLinkError e2) {
                Logger.e("PddReport.PddReportManager", "try once more end, CmtReporterInit, e2:%s", e2.toString());
            }
        }
    }

    private static String getProcessName() {
        return PddActivityThread.currentProcessName();
    }

    /**
     * Reruns the strategy computation so that new config values reach the native reporter.
     */
    @Override
    public void onConfigUpdated() {
        updateReportStrategy();
    }

    /**
     * The holder class creates the instance on the first getInstance call.
     */
    private static class SingletonHolder {
        static final PddReportManager INSTANCE = new PddReportManager();
    }
}
