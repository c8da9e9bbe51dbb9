/*
 * Reads several A/B experiment flags for the CDN component when the singleton is first built and
 * exposes them through boolean getters. The experiment keys come from CdnConfigFacade or are fixed
 * strings, and each is read with a default of false. Instance flags are set only in the
 * constructor path, so their values hold for the life of the process. The static forceEnabled
 * switch turns on every getter except isDowngradeIfSslError, which returns the static SSL flag
 * unchanged.
 */
package com.valdanor.basiccomponent.cdn.config;

import com.valdanor.basiccomponent.cdn.settings.CdnConfigFacade;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;

public class AbControlManager {

    /**
     * When true, isMonitorOpen, isMarmotOpen, isEvictClosedConnections and isReportCancelError all
     * return true whatever the experiments say.
     */
    public static boolean forceEnabled;
    /**
     * Static and public, so it can be read without an instance. It is written by initAbFlags when
     * the singleton is constructed.
     */
    public static boolean downgradeIfSslError;

    private static AbControlManager instance;

    private boolean monitorOpen = false;
    private boolean marmotOpen = false;
    private boolean evictClosedConnections = false;
    private boolean reportCancelError = false;

    private AbControlManager() {
        initAbFlags();
    }

    private static class AbControlHolder {
        static AbControlManager instance = new AbControlManager();
    }

    /**
     * The holder class is initialised on first access, so the constructor and its experiment reads
     * run at the first getInstance call. The static field then caches that same object.
     */
    public static AbControlManager getInstance() {
        if (instance == null) {
            instance = AbControlHolder.instance;
        }
        return instance;
    }

    private void initAbFlags() {
        initMonitorFlag();
        initMarmotFlag();
        initEvictFlag();
        reportCancelError = AbTest.isTrue("ab_image_report_cancel_error", false);
        // ssl error 降级开关
        downgradeIfSslError = AbTest.isTrue("ab_cdn_downgrade_if_ssl_error", false);
        AbTest.instance().addAbChangeListener(new com.valdanor.core.ab.api.AbChangeListener() {});
    }

    private void initMonitorFlag() {
        String reportKey = CdnConfigFacade.getMonitorAbKey();
        // The flag stays false when the experiment is absent, because false is passed as the
        // default.
        monitorOpen = AbTest.instance().isFlowControl(reportKey, false);
        Logger.i("Cdn.AbControlManager", "isOpenMonitor:" + monitorOpen + ", zeusReportKey:" + reportKey);
    }

    private void initMarmotFlag() {
        String marmotKey = CdnConfigFacade.getMarmotAbKey();
        marmotOpen = AbTest.instance().isFlowControl(marmotKey, false);
        Logger.i("Cdn.AbControlManager", "isOpenMarmot:" + marmotOpen + ", marmotReportKey:" + marmotKey);
    }

    private void initEvictFlag() {
        String abKey = "ab_enable_evict_closed_connections_6600";
        evictClosedConnections = AbTest.instance().isFlowControl(abKey, false);
        Logger.i("Cdn.AbControlManager", "isEvictClosedConnections:" + evictClosedConnections + ", abKey:" + abKey);
    }

    public boolean isMonitorOpen() {
        return forceEnabled || monitorOpen;
    }

    public boolean isMarmotOpen() {
        return forceEnabled || marmotOpen;
    }

    public boolean isEvictClosedConnections() {
        return forceEnabled || evictClosedConnections;
    }

    public boolean isReportCancelError() {
        return forceEnabled || reportCancelError;
    }

    public boolean isDowngradeIfSslError() {
        return downgradeIfSslError;
    }

}
