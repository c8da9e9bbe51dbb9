/*
 * Static reporters that turn a TitanTaskReportStructure's fileds, tags and values maps into calls
 * on the registered net log. Each acts only when a log is registered and the report's type code or
 * send direction matches. Numeric values missing from the map are passed as -1 in most reporters,
 * while ping and push traffic fall back to 0. Filters drop reports the net log does not count:
 * inner messages listed in TitanRecordConfig, sync push commands and pushes without a scene.
 */
package com.valdanor.basiccomponent.titan.service;

import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanTaskReportStructure;
import com.valdanor.basiccomponent.titan.util.TitanNetLogger;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

public class TitanRecordUtil {
    private static final String TAG = "NetLog.TitanRecordUtil";
    /**
     * reportApiInfo records a report only when its t_hassend field equals this string.
     */
    private static final String ENABLED_VALUE = "1";

    /**
     * Records a connect attempt only for type 3; every other type is ignored.
     */
    static void reportConnecting(int type) {
        TitanNetLogger.ITitanNetLog titanNetLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (titanNetLog != null && type == 3) {
            titanNetLog.recordTitanConnect();
            Logger.d(TAG, "titan connecting");
        }
    }

    /**
     * Records only type 1 reports whose t_code tag equals "0". dns and ping come from tv_dns and
     * tv_tcp. They stay 0 when the values map is null but become -1 when only the key is missing;
     * url is "" when t_url is absent.
     */
    static void reportConnectInfo(int type, TitanTaskReportStructure info) {
        TitanNetLogger.ITitanNetLog titanNetLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (titanNetLog != null && type == 1 && info != null) {
            String url = info.fileds != null && NullSafeOps.safeHashMapGet(info.fileds,"t_url") != null ? (String) NullSafeOps.safeHashMapGet(info.fileds,"t_url") : "";
            if (info.tags != null && NullSafeOps.safeHashMapGet(info.tags,"t_code") != null && NullSafeOps.safeStringEquals("0", NullSafeOps.safeHashMapGet(info.tags, "t_code"))) {

                Logger.d(TAG, "titan connect api: " + url);
                long dns = 0;
                long ping = 0;

                if (info.values != null) {
                    dns = NullSafeOps.safeHashMapGet(info.values, "tv_dns") == null ? -1 : UnboxGuard.unboxLong((Long) NullSafeOps.safeHashMapGet(info.values, "tv_dns"));
                    ping = NullSafeOps.safeHashMapGet(info.values, "tv_tcp") == null ? -1 : UnboxGuard.unboxLong((Long) NullSafeOps.safeHashMapGet(info.values, "tv_tcp"));
                }
                titanNetLog.recordTitanConnectInfo( dns, ping, url);
            }
        }
    }

    /**
     * Handles send-side reports only, and needs fileds and values. The skip-set check uses the
     * bare t_url, before any prefix is added. A kept report gets a ps_scene prefix: t_url "b" with
     * ps_scene "a" is recorded as "a/b", and without a scene as "b".
     */
    static void reportInnerInfo(boolean isSend, TitanTaskReportStructure info) {
        TitanNetLogger.ITitanNetLog titanNetLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (titanNetLog != null && isSend) {
            if (info == null || info.fileds == null || info.values == null)
                return;
            String cgi = NullSafeOps.safeHashMapGet(info.fileds,"t_url") == null ? "" : (String) NullSafeOps.safeHashMapGet(info.fileds,"t_url");

            boolean process = true;
            if (TitanRecordConfig.getInstance().getProcessInnerSet().contains(cgi)) {
                process = false;
                Logger.d(TAG, "titan inner skip: " + cgi);
            }

            if (process) {
                if (NullSafeOps.safeHashMapGet(info.fileds,"ps_scene") != null) {
                    cgi = (String) NullSafeOps.safeHashMapGet(info.fileds,"ps_scene") + "/" + cgi;
                }
                long send = NullSafeOps.safeHashMapGet(info.values, "tv_sendsize") == null ? -1 : UnboxGuard.unboxLong((Long) NullSafeOps.safeHashMapGet(info.values, "tv_sendsize"));
                long recv = NullSafeOps.safeHashMapGet(info.values, "tv_recvsize") == null ? -1 : UnboxGuard.unboxLong((Long) NullSafeOps.safeHashMapGet(info.values, "tv_recvsize"));
                long total = NullSafeOps.safeHashMapGet(info.values, "tv_total") == null ? -1 : UnboxGuard.unboxLong((Long) NullSafeOps.safeHashMapGet(info.values, "tv_total"));

                titanNetLog.recordTitanInnerInfo(cgi, send, recv, total);

                Logger.d(TAG, "titan inner: " + cgi);
            }
        }
    }

    /**
     * Counts ping traffic only for type 6 reports whose t_cmd is "6". Traffic is tv_size, or 0
     * when that key is absent.
     */
    static void reportPing(int type, TitanTaskReportStructure info) {
        TitanNetLogger.ITitanNetLog titanNetLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (titanNetLog != null && type == 6) {
            if (info == null || info.tags == null)
                return;
            String cmd = (String) NullSafeOps.safeHashMapGet(info.tags,"t_cmd");
            if (TextUtils.equals(cmd, "6")) {
                long traffic = 0;

                if (info.values != null && info.values.containsKey("tv_size")) {
                    traffic = UnboxGuard.unboxLong((Long) NullSafeOps.safeHashMapGet(info.values,"tv_size"));
                }

                Logger.d(TAG, "titan ping, traffic:" + traffic);

                titanNetLog.recordTitanPing(traffic);
            }
        }
    }

    /**
     * Handles receive-side reports only, and needs the structure and all three maps; without them
     * it returns before even logging. It records only when t_hassend is "1", otherwise it just
     * logs. A missing url or code becomes "", and missing sizes become -1.
     */
    static void reportApiInfo(boolean isSend, TitanTaskReportStructure structure) {
        TitanNetLogger.ITitanNetLog titanNetLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (titanNetLog != null && isSend == false) {
            if (structure == null || structure.fileds == null || structure.values == null || structure.tags == null)
                return;

            if (NullSafeOps.safeStringEquals(ENABLED_VALUE, NullSafeOps.safeHashMapGet(structure.fileds,"t_hassend"))) {
                String url = NullSafeOps.safeHashMapGet(structure.fileds,"t_url") == null ? "" : (String) NullSafeOps.safeHashMapGet(structure.fileds,"t_url");
                long ups = NullSafeOps.safeHashMapGet(structure.values, "tv_sendsize") == null ? -1 : UnboxGuard.unboxLong((Long) NullSafeOps.safeHashMapGet(structure.values, "tv_sendsize"));
                long downs = NullSafeOps.safeHashMapGet(structure.values, "tv_recvsize") == null ? -1 : UnboxGuard.unboxLong((Long) NullSafeOps.safeHashMapGet(structure.values, "tv_recvsize"));
                long totals = NullSafeOps.safeHashMapGet(structure.values, "tv_total") == null ? -1 : UnboxGuard.unboxLong((Long) NullSafeOps.safeHashMapGet(structure.values, "tv_total"));
                String code = NullSafeOps.safeHashMapGet(structure.tags,"t_report_code") == null ? "" : (String) NullSafeOps.safeHashMapGet(structure.tags, "t_report_code");

                titanNetLog.recordTitanApiInfo(url, ups, downs, totals, code);

                Logger.d(TAG, "titan api: " + url);
            } else {
                Logger.d(TAG, "titan api failed, use short");
            }
        }
    }

    /**
     * Counts push traffic for types 12 and 6. Type 12 reports with a sync, sync_item or sync_http
     * command are dropped, as are type 6 reports with t_cmd "2" or "6". So a type 6, t_cmd "6"
     * report that reportPing counts is not counted again as a push.
     */
    static void reportPush(int type, TitanTaskReportStructure structure) {
        TitanNetLogger.ITitanNetLog titanNetLog = TitanNetLogger.getInstance().getITitanNetLog();
        if (titanNetLog != null && structure != null && (type == 12 || type == 6)) {

            boolean process = true;
            if (type == 12) {
                if (structure.tags != null) {
                    String command = (String) NullSafeOps.safeHashMapGet(structure.tags,"t_command");
                    if (NullSafeOps.safeStringEquals("sync", command) || NullSafeOps.safeStringEquals("sync_item", command) || NullSafeOps.safeStringEquals("sync_http", command)) {
                        process = false;
                        Logger.d(TAG, "titan push skip, t_command: " + command);
                    }
                }
            } else if (type == 6) {
                if (structure.tags != null) {
                    String cmd = (String) NullSafeOps.safeHashMapGet(structure.tags,"t_cmd");
                    if (TextUtils.equals(cmd, "2") || TextUtils.equals(cmd, "6")) {
                        process = false;
                        Logger.d(TAG, "titan push skip, t_cmd: " + cmd);
                    }
                }
            }

            if (process) {
                // Returns here when fileds or tags is missing. This also covers type 12 reports
                // whose null tags skipped the command check above.
                if (structure.fileds == null || structure.tags == null) {
                    return;
                }

                String scene = (String) NullSafeOps.safeHashMapGet(structure.fileds,"ps_scene");
                // A null or empty ps_scene drops the report, so the scene read again below is
                // always non-empty.
                if (TextUtils.isEmpty(scene)) {
                    process = false;
                    Logger.d(TAG, "titan push skip, scene is empty");
                }
            }

            if (process) {
                long traffic = 0;
                if (structure.values != null && structure.values.containsKey("tv_size")) {
                    traffic = UnboxGuard.unboxLong((Long) NullSafeOps.safeHashMapGet(structure.values,"tv_size"));
                }

                String scene = (String) NullSafeOps.safeHashMapGet(structure.fileds,"ps_scene");

                Logger.d(TAG, "titan push , scene: " + scene + "traffic:" + traffic);

                titanNetLog.recordTitanPush(scene, traffic);
            }
        }
    }
}
