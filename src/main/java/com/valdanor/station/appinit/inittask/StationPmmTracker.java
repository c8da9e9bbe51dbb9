/*
 * Joins report callbacks and PMM reporting in one process-wide instance. Its constructor registers
 * it as the PMMReport callback, so the first getInstance call both creates it and hooks it in.
 * After that, the report listener methods forward every non-null report to PMMReport, and PMM
 * calls back into the fill and getter methods for tags and identity. Common tags are filled only
 * where absent or empty, while the commit id, the PDA flag and the flag-gated custom tags are
 * written on every call.
 */
package com.valdanor.station.appinit.inittask;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.track.api.report.ReportListener;
import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.core.track.api.report.model.ApiReport;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.core.track.api.report.model.ResourceReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.pmm.PmmReporter;
import com.valdanor.pinduoduo.pmm.cmt.SoLoader;
import com.valdanor.pinduoduo.pmm.utils.DeviceInfo;
import com.valdanor.station.common.LogoutHelper;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.report.ReportManager;

import java.util.Map;
import java.util.UUID;

public class StationPmmTracker implements ReportListener, PmmReporter, ReportManager.Observer {
    /**
     * Resolved once when the class loads: "108" on PDA builds and "107" otherwise. It is returned
     * as the PMM app name.
     */
    private static final String pmmType = AppInfo.isPda() ? "108" : "107";

    /**
     * Private, so the holder is the only place an instance is built, and the callback registration
     * in here runs once.
     */
    private StationPmmTracker() {
        PMMReport.getInstance().setCallback(this);
    }

    /**
     * The JVM initializes this holder on first access and does so only once, so only one tracker
     * is ever created.
     */
    private static class InstanceHolder {
        static final StationPmmTracker instance = new StationPmmTracker();
    }

    /**
     * Cached reference to the holder's instance; the only value it is ever assigned is that one
     * object.
     */
    private static StationPmmTracker instance;

    /**
     * Even if two threads both see null, each assigns the same holder instance, so every caller
     * gets the same tracker.
     */
    public static StationPmmTracker getInstance() {
        if (instance == null) {
            instance = InstanceHolder.instance;
        }

        return instance;
    }

    @Override
    public void onApiReport(ApiReport report) {
        // Null reports are dropped. All four report methods use this same guard before forwarding
        // to PMMReport.
        if (report == null) {
            return;
        }

        PMMReport.getInstance().report(report);
    }

    @Override
    public void onResourceReport(ResourceReport report) {
        if (report == null) {
            return;
        }

        PMMReport.getInstance().report(report);
    }

    @Override
    public void onErrorReport(ErrorReport report) {
        if (report == null) {
            return;
        }

        PMMReport.getInstance().report(report);
    }

    @Override
    public void onCustomReport(CustomReport report) {
        if (report == null) {
            return;
        }

        PMMReport.getInstance().report(report);
    }

    @Override
    public void fillCommonTags(Map<String, String> commonTags) {
        // Each of these tags is added only when the map has no value or an empty one, so values
        // the caller set earlier win. For example, a map with uid "" gets the session user name,
        // while uid "u1" is kept.
        if (TextUtils.isEmpty(NullSafeOps.safeMapGet(commonTags, "uid"))) {
            NullSafeOps.safeMapPut(commonTags, "uid", AppSession.getInstance().getAccount().getUserName());
        }
        if (TextUtils.isEmpty(NullSafeOps.safeMapGet(commonTags, "pid"))) {
            NullSafeOps.safeMapPut(commonTags, "pid", AppSession.getInstance().getPid());
        }
        if (TextUtils.isEmpty(NullSafeOps.safeMapGet(commonTags, "did"))) {
            // did is the DeviceUtil2 device id of the current application, while d below is the
            // DeviceInfo id; both keys are sent.
            NullSafeOps.safeMapPut(commonTags, "did", DeviceUtil2.getDeviceId(PddActivityThread.currentApplication()));
        }
        if (TextUtils.isEmpty(NullSafeOps.safeMapGet(commonTags, "m"))) {
            NullSafeOps.safeMapPut(commonTags, "m", DeviceUtil2.getModel());
        }
        if (TextUtils.isEmpty(NullSafeOps.safeMapGet(commonTags, "d"))) {
            NullSafeOps.safeMapPut(commonTags, "d", DeviceInfo.getDeviceId());
        }
        if (TextUtils.isEmpty(NullSafeOps.safeMapGet(commonTags, "osV"))) {
            NullSafeOps.safeMapPut(commonTags, "osV", Build.VERSION.RELEASE);
        }
        if (TextUtils.isEmpty(NullSafeOps.safeMapGet(commonTags, "p"))) {
            NullSafeOps.safeMapPut(commonTags, "p", AppInfo.scope);
        }
        // Unlike the tags above, these two are written unconditionally and replace any existing
        // value.
        NullSafeOps.safeMapPut(commonTags, "commit_id", AppInfo.gitHash);
        NullSafeOps.safeMapPut(commonTags, "is_pda", AppInfo.isPda() ? "true" : "false");
        if (AbTest.isTrue("ab_add_custom_pmm_biz_32300", true)) {
            // A logged-in user's level is sent as text, so level 3 becomes "3". Otherwise the
            // value is "not_login".
            NullSafeOps.safeMapPut(commonTags, "custom_biz_type",
                    LogoutHelper.isLoggedIn() ? String.valueOf(AppSession.getInstance().getAccount().getUserLevel()) : "not_login");
        }
        // Both custom tags are on by default and are dropped only when their experiment flag reads
        // false.
        if (AbTest.isTrue("ab_add_custom_pmm_31900", true)) {
            NullSafeOps.safeMapPut(commonTags, "custom_is_pda", AppInfo.isPda() ? "true" : "false");
        }
    }

    @Override
    public void fillExtraTags(Map<String, String> extraTags) {

    }

    @Override
    public void fillCurErrExtraReportTags(Map<String, String> scene) {
        // These scene values are sent under the keys written here; for example isForeground
        // carries whether an activity is started and is_wap carries whether the network is connected.
        NullSafeOps.safeMapPut(scene, "isForeground", String.valueOf(Foundation.getInstance().getAppTools().isForeground()));
        NullSafeOps.safeMapPut(scene, "internal_version", AppInfo.branchCode);
        NullSafeOps.safeMapPut(scene, "internal_no", String.valueOf(Foundation.getInstance().getAppTools().getInternalNo()));
        NullSafeOps.safeMapPut(scene, "is_wap", String.valueOf(NetworkUtils.isNetworkConnected(PddActivityThread.currentApplication())));
        // The network_subtype key carries the local IP address from NetworkUtils.
        NullSafeOps.safeMapPut(scene, "network_subtype", NetworkUtils.getLocalIpAddress());
        // A fresh random UUID on each call gives every error scene its own log id.
        NullSafeOps.safeMapPut(scene, "logId", UUID.randomUUID().toString());
        NullSafeOps.safeMapPut(scene, "brand", Build.BRAND);
    }

    @Override
    public String getAppName() {
        // The PMM app name is the pmmType chosen at class load, not the session's app name.
        return pmmType;
    }

    @Override
    public String getAppVersion() {
        return "station";
    }

    @Override
    public String getCarrier() {
        return "2";
    }

    @Override
    public String getChannel() {
        // The channel is the build code as text, so 123 becomes "123".
        return String.valueOf(AppInfo.getBuildCode());
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public String getBuildId() {
        return null;
    }

    @Override
    public String getUserId() {
        // Reads the same session user name that fillCommonTags puts under uid.
        return AppSession.getInstance().getAccount().getUserName();
    }

    @Override
    public String getDeviceId() {
        // The device id reported here is the session pid, and the session id below is the
        // DeviceUtil2 device id. These are the same values that go into the pid and did common
        // tags.
        return AppSession.getInstance().getPid();
    }

    @Override
    public String getSessionId() {
        return DeviceUtil2.getDeviceId(PddActivityThread.currentApplication());
    }

    @Override
    public boolean isForeground() {
        // A fixed false. The live foreground state goes out only in the isForeground scene tag
        // filled above.
        return false;
    }

    @Override
    public boolean isAnalyticsEnabled() {
        return false;
    }

    @Override
    public boolean isTestEnvironment() {
        return false;
    }

    @Override
    public SoLoader getSoLoader() {
        // No SoLoader is supplied to PMM.
        return null;
    }

    @Override
    public boolean onLongField(ReportType2 type, long value) {
        // Both field hooks return true for every type and value.
        return true;
    }

    @Override
    public boolean onStringField(ReportType2 type, String value) {
        return true;
    }
}
