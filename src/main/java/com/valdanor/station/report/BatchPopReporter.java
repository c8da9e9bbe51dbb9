/*
 * Builds custom reports for batch outbound and signing results and sends them through
 * ReportManager under one report id, tagging the scene from ReportTypes.OutboundScene. Each entry
 * point gathers tags, long counters and free-text extras, and copies success, error code, error
 * message and toast button event types from the optional response. Any exception is caught and
 * logged, so it does not reach the caller. reportSend, reportRuralSign and reportRuralPackSign all
 * funnel into reportSignApi, which picks the signer and package count from whichever inputs are
 * present.
 */
package com.valdanor.station.report;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.report.ReportManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 批量出库和寄件签收上报
 */
public class BatchPopReporter {
    /**
     * 批量出库上报
     */
    public static void reportOutbound(int pkgCount, String signer, boolean isAutoSign, boolean isBatchPop, StationBaseHttpEntity resp) {
        try {
            // Stays false unless the response carries toast buttons whose event type marks a
            // confirmation.
            boolean needConfirm = false;
            Map<String, String> tags = new HashMap<>();
            tags.put("scene", ReportTypes.OutboundScene.BATCH.value);
            // confirm_flag carries the isBatchPop argument; the confirmation derived from the
            // response is need_confirm below.
            tags.put("confirm_flag", String.valueOf(isBatchPop));
            Map<String, String> extras = new HashMap<>();
            if (signer != null) {
                extras.put("signer", signer);
            }

            Map<String, Long> longFields = new HashMap<>();
            longFields.put("pkg_count", (long) pkgCount);

            // Without a response, only scene, confirm_flag, pkg_count, the optional signer and
            // need_confirm=false are sent; out_success is skipped as well.
            if (resp != null) {
                tags.put("request_success", String.valueOf(resp.success));
                tags.put("error_code", String.valueOf(resp.errorCode));
                if (resp.errorMsg != null) {
                    extras.put("error_msg", resp.errorMsg);
                }
                tags.put("out_success", String.valueOf(isAutoSign));
                if (resp.toast != null) {
                    tags.put("toast_type", resp.toast.type);
                    if (resp.toast.btn_list != null && resp.toast.btn_list.size() > 0) {
                        int btnEvent1 = resp.toast.btn_list.get(0).event_type;
                        tags.put("event_type_1", String.valueOf(btnEvent1));
                        // 0 stands for a missing second button, so the check below can only match
                        // the first one. For example, buttons [1001] or [x, 1001] give
                        // need_confirm true, while [x] gives false.
                        int btnEvent2 = 0;
                        if (resp.toast.btn_list.size() > 1) {
                            btnEvent2 = resp.toast.btn_list.get(1).event_type;
                            tags.put("event_type_2", String.valueOf(btnEvent2));
                        }
                        // Only the first two buttons are examined; a third button with event type
                        // 1001 does not set need_confirm.
                        List<Integer> confirmEventTypes = Arrays.asList(1001);
                        needConfirm = confirmEventTypes.contains(btnEvent1) || confirmEventTypes.contains(btnEvent2);
                    }
                }
            }
            tags.put("need_confirm", String.valueOf(needConfirm));

            CustomReport report = new CustomReport.CustomReportBuilder()
                .setTags(tags)
                .setLongFields(longFields)
                .setExtras(extras)
                .setReportId(92261L)
                .build();
            ReportManager.getInstance().report(report);
        } catch (Exception e) {
            // An exception while building or sending, for example from a null entry in btn_list,
            // is logged and the whole report is dropped.
            PLog.e("BatchPopReporter", "reportOutboundApi: " + NullSafeOps.getMessage(e));
        }
    }

    /**
     * 寄件签收
     */
    public static void reportSend(JSONArray jsonArray, StationBaseHttpEntity resp, long successPkg, long failPkg) {
        // No signer and a zero pkgCount are passed, so the signer and package count both come from
        // the JSON list.
        reportSignApi(ReportTypes.OutboundScene.SEND, null, jsonArray, resp, 0, successPkg, failPkg);
    }

    /**
     * 农村点位代揽件签收
     */
    public static void reportRuralSign(String ruralSigner, JSONArray jsonArray, StationBaseHttpEntity resp, long successPkg, long failPkg) {
        // ruralSigner takes precedence over the signer that would otherwise be read from the
        // list's first element.
        reportSignApi(ReportTypes.OutboundScene.RURAL_SIGN, ruralSigner, jsonArray, resp, 0, successPkg, failPkg);
    }

    /**
     * 农村点位出库上报（包裹维度）
     */
    public static void reportRuralPackSign(Map<String, Object> data, StationBaseHttpEntity resp, long failedCount) {
        try {
            String signer = null;
            // A value of the wrong type is ignored rather than cast, leaving signer null or the
            // list size at 0.
            if (NullSafeOps.safeMapGet(data, "signer_name") instanceof String) {
                signer = (String) NullSafeOps.safeMapGet(data, "signer_name");
            }
            List packageManageItemList = null;
            if (NullSafeOps.safeMapGet(data, "package_manage_item_list") instanceof List) {
                packageManageItemList = (List) NullSafeOps.safeMapGet(data, "package_manage_item_list");
            }
            long packageManageItemListSize = 0;
            if (packageManageItemList != null) {
                packageManageItemListSize = packageManageItemList.size();
            }

            // The package count is the list size and success is the size minus failures: 5
            // packages with 2 failed report pkg_count 5, success 3 and failed 2. No JSON list is
            // passed, so the signer and count come from these arguments.
            reportSignApi(ReportTypes.OutboundScene.RURAL_PACK_SIGN, signer, null, resp, packageManageItemListSize, packageManageItemListSize - failedCount, failedCount);
        } catch (Exception e) {
            PLog.e("BatchPopReporter", "reportRuralPackSign: " + NullSafeOps.getMessage(e));
        }
    }

    /**
     * 寄件/农村点位代揽件上报
     * 该方法请勿直接调用，调用对应的方法保证字段含义准确
     *
     * @param scene   1. 寄件签收：scene（SEND）、pkgCount（不传）、successPkgCount（传成功数）、failedPkgCount（传失败数）
     *                2. 农村点位代揽：scene（RURAL_SIGN）、pkgCount（不传）、successPkgCount（传成功数）、failedPkgCount（传失败数）
     *                3. 农村点位拣货(包裹维度)：scene（RURAL_PACK_SIGN）、pkgCount（传包裹数）、successPkgCount（传成功数，pkgCount - failedPkgCount）、failedPkgCount（传失败数）
     */
    public static void reportSignApi(ReportTypes.OutboundScene scene, String _signer, JSONArray SignList, StationBaseHttpEntity resp, long pkgCount, long successPkgCount, long failedPkgCount) {
        try {
            Map<String, String> tags = new HashMap<>();
            tags.put("scene", scene.value);
            Map<String, Long> longFields = new HashMap<>();
            Map<String, String> extras = new HashMap<>();

            // With a list, the package count is its length and pkgCount is ignored; the signer is
            // _signer if given, otherwise the "signer" string of the first JSON object.
            if (SignList != null) {
                if (_signer == null) {
                    // An empty list, or a first element that is not a JSONObject with a "signer"
                    // string, throws here, and the catch drops the whole report.
                    JSONObject mJson = (JSONObject) SignList.get(0);
                    if (mJson != null) {
                        extras.put("signer", mJson.getString("signer"));
                    }
                } else {
                    extras.put("signer", _signer);
                }
                longFields.put("pkg_count", (long) SignList.length());

            } else {
                // Without a list, the signer is optional and pkgCount is reported as given, so
                // reportSend or reportRuralSign with a null list report pkg_count 0.
                if (_signer != null) {
                    extras.put("signer", _signer);
                }
                longFields.put("pkg_count", pkgCount);

            }

            if (resp != null) {
                tags.put("request_success", String.valueOf(resp.success));
                tags.put("error_code", String.valueOf(resp.errorCode));
                if (resp.errorMsg != null) {
                    extras.put("error_msg", resp.errorMsg);
                }
                // Success and failure counts are recorded only alongside a response; without one
                // they are left out even when passed.
                longFields.put("success_pkg_count", successPkgCount);
                longFields.put("failed_pkg_count", failedPkgCount);
                if (resp.toast != null) {
                    tags.put("toast_type", resp.toast.type);
                    if (resp.toast.btn_list != null && resp.toast.btn_list.size() > 0) {
                        tags.put("event_type_1", String.valueOf(resp.toast.btn_list.get(0).event_type));
                        if (resp.toast.btn_list.size() > 1) {
                            tags.put("event_type_2", String.valueOf(resp.toast.btn_list.get(1).event_type));
                        }
                    }
                }
            }

            CustomReport report = new CustomReport.CustomReportBuilder()
                .setTags(tags)
                .setLongFields(longFields)
                .setExtras(extras)
                .setReportId(92261L)
                .build();
            ReportManager.getInstance().report(report);
        } catch (Exception e) {
            PLog.e("BatchPopReporter", "reportSendHomeSignApi: " + NullSafeOps.getMessage(e));
        }
    }
}
