/*
 * Supplies the event library with per-event common parameters and an upload endpoint.
 * getCommonParamsWithEvent builds a new map each time: native events get user, device, network and
 * version fields plus a new log id, while other events only get a log id when their own data lacks
 * one. Every event then gets a rising seq value, a session id when one exists, and build and
 * device identifiers. getUrlWithEvent picks one of four endpoints from a feature switch, the
 * event's op and sub_op values and the service environment.
 */
package com.valdanor.station.appinit.core.event;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.auth.PDDUser;
import com.melvetor.android.common.config.CommonConfigPrefs;
import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.basekit.migration.UuidMigrationTask;
import com.valdanor.pinduoduo.event.config.EventDomainConfig;
import com.valdanor.pinduoduo.event.config.EventGeneralConfig;
import com.valdanor.pinduoduo.event.delegate.EventDelegateImpl;
import com.valdanor.pinduoduo.event.entity.Event;
import com.valdanor.station.appinit.core.RequestInfoUtils;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.uikit.util.AbUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class StationEventDelegate implements EventDelegateImpl {

    /**
     * Created lazily under a lock, so only one counter is ever created.
     */
    private static volatile AtomicLong seqCounter;

    @Override
    public EventDomainConfig getDomainConfig(String name) {
        return null;
    }

    @Override
    public EventGeneralConfig getGeneralConfig() {
        return null;
    }

    @Override
    public Map<String, String> getCommonParamsWithEvent(String name, Event data) {
        // The event's own data is read only to check for an existing log_id; none of its entries
        // are copied into the returned map.
        Map<String, String> params = data.getEventData();
        Map<String, String> commonParams = new HashMap<>();
        // The map starts empty, so these puts for native events overwrite nothing.
        if (data.isFromNative()) {
            NullSafeOps.safeMapPut(commonParams, "user_id",
                    AppSession.getInstance().getUserInfo().getUserId());
            NullSafeOps.safeMapPut(commonParams, "platform", AppInfo.isPda() ? "pda" : "android_phone");
            NullSafeOps.safeMapPut(commonParams, "network", "" + NetworkUtils.getNetworkLevel());
            NullSafeOps.safeMapPut(commonParams, "network_operator",
                    DeviceUtil2.getNetworkOperator(PddActivityThread.currentApplication()));
            NullSafeOps.safeMapPut(commonParams, "app_version", AppInfo.getBuildName());
            NullSafeOps.safeMapPut(commonParams, "time",
                    "" + TimeStamp.getRealLocalTimeV2());
            NullSafeOps.safeMapPut(commonParams, "local_ip", CommonConfigPrefs.getInstance().getLocalIp());
            NullSafeOps.safeMapPut(commonParams, "local_port", CommonConfigPrefs.getInstance().getLocalPort());
            NullSafeOps.safeMapPut(commonParams, "uin", PDDUser.getUin());
            NullSafeOps.safeMapPut(commonParams, "log_id", StringUtil.get32UUID());
            // A biz line of 2 maps to "coDelivery"; any other value, including 0, maps to "city".
            NullSafeOps.safeMapPut(commonParams, "biz_line",
                    AppSession.getInstance().getUserInfo().getBizLine() == 2 ? "coDelivery" : "city");
        } else {
            // A non-empty log_id in the event data is left there and not added to the returned
            // map; only a missing or empty one gets a new id here.
            String logId = NullSafeOps.safeMapGet(params, "log_id");
            if (TextUtils.isEmpty(logId)) {
                NullSafeOps.safeMapPut(commonParams, "log_id",
                        StringUtil.get32UUID());
            }
        }
        // The counter is seeded once with the local time and then shared by every event in the
        // process. With a seed of 5000, the first event gets seq "5001" and the next "5002".
        if (seqCounter == null) {
            synchronized (StationEventDelegate.class) {
                if (seqCounter == null) {
                    seqCounter = new AtomicLong(TimeStamp.getRealLocalTimeV2());
                }
            }
        }
        String seq = String.valueOf(seqCounter.incrementAndGet());
        NullSafeOps.safeMapPut(commonParams, "seq", seq);
        // The session id key is added only when the session returns a non-empty value.
        String pddId = AppSession.getInstance().getPddId();
        if (!TextUtils.isEmpty(pddId)) {
            NullSafeOps.safeMapPut(commonParams, "pdd_id",
                    pddId);
        }
        NullSafeOps.safeMapPut(commonParams, "internal_version",
                String.valueOf(RequestInfoUtils.getInternalNo()));
        NullSafeOps.safeMapPut(commonParams, "install_token",
                UuidMigrationTask.getInstance().getUuid());
        NullSafeOps.safeMapPut(commonParams, "pid", String.valueOf(android.os.Process.myPid()));
        NullSafeOps.safeMapPut(commonParams, "manufacture", Build.MANUFACTURER);
        NullSafeOps.safeMapPut(commonParams, "model", Build.MODEL);
        NullSafeOps.safeMapPut(commonParams, "brand", Build.BRAND);
        NullSafeOps.safeMapPut(commonParams, "biz_app", "mdkd");
        // Native events set app_version and time above, so this refills them only if they are
        // still empty; non-native events get both here.
        String version = NullSafeOps.safeMapGet(commonParams, "app_version");
        String time = NullSafeOps.safeMapGet(commonParams, "time");
        if (TextUtils.isEmpty(version)) {
            NullSafeOps.safeMapPut(commonParams, "app_version", AppInfo.getBuildName());
        }
        if (TextUtils.isEmpty(time)) {
            NullSafeOps.safeMapPut(commonParams, "time", "" + TimeStamp.getRealLocalTimeV2());
        }
        return commonParams;
    }

    @Override
    public Map<String, String> getSignatureWithEvent(String name, String url, String event) {
        return null;
    }

    /**
     * Sensor events, with op "event" and sub_op "sensor", get their own endpoint only while
     * AbUtils.isSecureDataTypeEnabled() is on. Otherwise, and for any other op, the collect
     * endpoint is used.
     */
    @Override
    public String getUrlWithEvent(Event data) {
        if (AbUtils.isSecureDataTypeEnabled()) {
            Map<String, String> params = data.getEventData();
            if (params != null) {
                String op = NullSafeOps.safeMapGet(params, "op");
                String subOp = NullSafeOps.safeMapGet(params, "sub_op");
                if (NullSafeOps.safeStringEquals("event", op)
                        && NullSafeOps.safeStringEquals("sensor", subOp)) {
                    // An env value below 2 selects the non-test endpoint and 2 or above the test
                    // one; the collect endpoint below is chosen the same way.
                    if (ServiceEnv.getEnv() < 2) {
                        return "https://sensor.stats.example/te.gif";
                    }
                    return "https://sensor-test.stats.example/te.gif";
                }
            }
        }
        if (ServiceEnv.getEnv() < 2) {
            return "https://collect.stats.example/ct.gif";
        }
        return "https://collect-test.stats.example/ct.gif";
    }
}
