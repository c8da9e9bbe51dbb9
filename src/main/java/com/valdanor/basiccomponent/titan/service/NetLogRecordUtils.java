/*
 * Turns Titan task reports into calls on the registered ITitanNetLog, so that connects, pings,
 * pushes and API traffic are recorded. Each static method first fetches the logger and returns
 * quietly if none is registered. It then filters on the task type or inner flag plus specific
 * tags. Finally it pulls strings from the report's fileds and tags maps and longs from its values
 * map. A missing numeric value becomes -1 for connect, inner and API records. Ping and push
 * traffic default to 0 instead.
 */
package com.valdanor.basiccomponent.titan.service;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanTaskReportStructure;
import com.valdanor.basiccomponent.titan.util.TitanNetLogger;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

public class NetLogRecordUtils {

    private static final String TAG = "NetLog.TitanRecordUtil";
    private static final String TITANSUCCESS = "1";

    /**
     * Only task type 3 yields a record, and the report contents are not read at all.
     */
    static void recordTitanConnect(int taskType) {
        TitanNetLogger.ITitanNetLog netLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (netLog == null) return;
        if (taskType == 3) {
            netLog.recordTitanConnect();
            Logger.debug(TAG, "titan connecting");
        }
    }

    static void recordTitanConnectInfo(int taskType, TitanTaskReportStructure data) {
        TitanNetLogger.ITitanNetLog netLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (netLog == null) return;
        // Only task type 1 reports with data continue.
        if (taskType != 1 || data == null) return;

        String url = "";
        // The url stays empty when the fields map or its t_url entry is absent, and the record is
        // still made.
        if (data.fileds != null && SafeCalls.get(data.fileds, "t_url") != null) {
            url = (String) SafeCalls.get(data.fileds, "t_url");
        }

        // A record is made only when the t_code tag is exactly "0". Any other or missing code logs
        // nothing.
        if (data.tags != null && SafeCalls.get(data.tags, "t_code") != null && SafeCalls.equals("0", SafeCalls.get(data.tags, "t_code"))) {
            Logger.debug(TAG, "titan connect api: " + url);

            // The timings stay 0 when the values map itself is null, but become -1 when the map
            // exists and the key is missing. A caller can therefore tell these two cases apart.
            long dnsTime = 0;
            long tcpTime = 0;
            if (data.values != null) {
                dnsTime = SafeCalls.get(data.values, "tv_dns") == null ? -1 : UnboxGuard.longValue((Long) SafeCalls.get(data.values, "tv_dns"));
                tcpTime = SafeCalls.get(data.values, "tv_tcp") == null ? -1 : UnboxGuard.longValue((Long) SafeCalls.get(data.values, "tv_tcp"));
            }

            netLog.recordTitanConnectInfo(dnsTime, tcpTime, url);
        }
    }

    static void recordTitanPing(int taskType, TitanTaskReportStructure data) {
        TitanNetLogger.ITitanNetLog netLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (netLog == null) return;

        // This needs task type 6 with t_cmd "6". recordTitanPush rejects exactly this combination
        // for type 6, so a report is never counted as both a ping and a push.
        if (taskType == 6 && data != null && data.tags != null && TextUtils.equals((String) SafeCalls.get(data.tags, "t_cmd"), "6")) {
            long traffic = 0;
            if (data.values != null && data.values.containsKey("tv_size")) {
                traffic = UnboxGuard.longValue((Long) SafeCalls.get(data.values, "tv_size"));
            }
            Logger.debug(TAG, "titan ping, traffic:" + traffic);
            netLog.recordTitanPing(traffic);
        }

    }

    /**
     * Push traffic comes from two task types, 12 and 6, each with its own exclusion rule. The
     * scene and traffic handling is the same for both.
     */
    static void recordTitanPush(int taskType, TitanTaskReportStructure data) {
        TitanNetLogger.ITitanNetLog netLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (netLog == null) return;
        if (data == null) return;
        if (taskType == 12) {
            boolean isValid = true;
            if (data.tags != null) {
                String tCommand = SafeCalls.get(data.tags, "t_command");
                // Reports whose t_command is sync, sync_item or sync_http are not push traffic and
                // are dropped.
                if (SafeCalls.equals("sync", tCommand) || SafeCalls.equals("sync_item", tCommand) || SafeCalls.equals("sync_http", tCommand)) {
                    isValid = false;
                    Logger.debug(TAG, "titan push skip, t_command: " + tCommand);
                }
            }
            // When tags is null, isValid stays true, but this check still fails, so nothing is
            // recorded without both fileds and tags.
            if (isValid && data.fileds != null && data.tags != null) {
                String scene = SafeCalls.get(data.fileds, "ps_scene");
                // A null or empty ps_scene means the push cannot be attributed, so it is skipped.
                if (TextUtils.isEmpty(scene)) {
                    Logger.debug(TAG, "titan push skip, scene is empty");
                } else {
                    long traffic = 0;
                    if (data.values != null && data.values.containsKey("tv_size")) {
                        traffic = UnboxGuard.longValue((Long) SafeCalls.get(data.values, "tv_size"));
                    }
                    Logger.debug(TAG, "titan push , scene: " + scene + "traffic:" + traffic);
                    netLog.recordTitanPush(scene, traffic);
                }
            }
        } else if (taskType == 6) {
            boolean isValid = true;
            if (data.tags != null) {
                String tcmd = SafeCalls.get(data.tags, "t_cmd");
                // For type 6, t_cmd "2" and "6" are excluded. "6" is the ping case handled by
                // recordTitanPing.
                if (TextUtils.equals(tcmd, "2") || TextUtils.equals(tcmd, "6")) {
                    isValid = false;
                    Logger.debug(TAG, "titan push skip, t_cmd: " + tcmd);
                }
            }
            if (isValid && data.fileds != null && data.tags != null) {
                String scene = SafeCalls.get(data.fileds, "ps_scene");
                if (TextUtils.isEmpty(scene)) {
                    Logger.debug(TAG, "titan push skip, scene is empty");
                } else {
                    long traffic = 0;
                    if (data.values != null && data.values.containsKey("tv_size")) {
                        traffic = UnboxGuard.longValue((Long) SafeCalls.get(data.values, "tv_size"));
                    }
                    Logger.debug(TAG, "titan push , scene: " + scene + "traffic:" + traffic);
                    netLog.recordTitanPush(scene, traffic);

                }

            }
        }
    }


    /**
     * This handles only reports flagged as inner and carrying both fileds and values. API reports
     * go through recordTitanApiInfo under the opposite flag.
     */
    static void recordTitanInnerInfo(boolean isInner, TitanTaskReportStructure data) {
        TitanNetLogger.ITitanNetLog netLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (netLog == null) return;
        if (!isInner || data == null || data.fileds == null || data.values == null) return;
        String url = SafeCalls.get(data.fileds, "t_url") == null ? "" : (String) SafeCalls.get(data.fileds, "t_url");
        boolean isValid = true;
        // The lookup uses the bare URL, before any scene prefix, so the configured set must hold
        // unprefixed URLs.
        if (NetLogRecordConfig.getInstance().getProcessInnerSet().contains(url)) {
            isValid = false;
            Logger.debug(TAG, "titan inner skip: " + url);
        }

        if (isValid) {
            if (SafeCalls.get(data.fileds, "ps_scene") != null) {
                // The scene is prefixed when present. For example, scene "s" and url "u" are
                // recorded as "s/u".
                url = (String) SafeCalls.get(data.fileds, "ps_scene") + "/" + url;
            }
            long sendSize = SafeCalls.get(data.values, "tv_sendsize") == null ? -1
                    : UnboxGuard.longValue((Long) SafeCalls.get(data.values, "tv_sendsize"));
            long receiveSize = SafeCalls.get(data.values, "tv_recvsize") == null ? -1
                    : UnboxGuard.longValue((Long) SafeCalls.get(data.values, "tv_recvsize"));
            long cost = SafeCalls.get(data.values, "tv_total") == null ? -1
                    : UnboxGuard.longValue((Long) SafeCalls.get(data.values, "tv_total"));
            netLog.recordTitanInnerInfo(url, sendSize, receiveSize, cost);
            Logger.debug(TAG, "titan inner: " + url);
        }
    }

    /**
     * Non-inner reports need all three maps, and only reports whose t_hassend field equals "1" are
     * recorded.
     */
    static void recordTitanApiInfo(boolean isInner, TitanTaskReportStructure data) {
        TitanNetLogger.ITitanNetLog netLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (netLog == null) return;
        if (isInner || data == null || data.fileds == null || data.values == null || data.tags == null)
            return;
        if (SafeCalls.equals(TITANSUCCESS, SafeCalls.get(data.fileds, "t_hassend"))) {
            String url = SafeCalls.get(data.fileds, "t_url") == null ? "" : (String) SafeCalls.get(data.fileds, "t_url");

            long sendSize = SafeCalls.get(data.values, "tv_sendsize") == null ? -1
                    : UnboxGuard.longValue((Long) SafeCalls.get(data.values, "tv_sendsize"));
            long receiveSize = SafeCalls.get(data.values, "tv_recvsize") == null ? -1
                    : UnboxGuard.longValue((Long) SafeCalls.get(data.values, "tv_recvsize"));
            long cost = SafeCalls.get(data.values, "tv_total") == null ? -1
                    : UnboxGuard.longValue((Long) SafeCalls.get(data.values, "tv_total"));
            // A missing t_report_code is passed on as an empty string rather than null.
            String singleErrorCode = SafeCalls.get(data.tags, "t_report_code") == null ? "" : (String) SafeCalls.get(data.tags, "t_report_code");
            netLog.recordTitanApiInfo(url, sendSize, receiveSize, cost, singleErrorCode);
            Logger.debug(TAG, "titan api: " + url);
        } else {
            // Reports that were never sent produce only a debug line and no record.
            Logger.debug(TAG, "titan api failed, use short");
        }
    }


}
