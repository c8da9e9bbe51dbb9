/*
 * Sends one metric event per send-module action through PmmReportUtil.reportPmmAll, all under the
 * same id, with a "scene" tag to tell the actions apart. Most methods start from
 * buildCommonParams, which adds "is_lego" and a "biz_line" read from the current session. They
 * then add booleans as "1"/"0", numbers as text and defaults for null strings, and put free text
 * and counts in the separate strings, longs or floats maps. The static isVillage flag, set through
 * setVillage, is copied into most events as "is_village". Patch-proxied methods return early when
 * EfixPatchProxy reports the call handled.
 */
package com.valdanor.station.send.report;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 寄件模块 PMM 埋点上报工具类
 * <p>
 * 使用统一 PMM 格式，scene 区分场景。
 */
public class SendReporter {

    /**
     * Biz type 1 gives "city", 2 gives "coDelivery", and anything else or any exception gives an
     * empty string; the value is read anew for each event, so it follows the current login.
     */
    private static String getBizLine() {
        String bizLine = "";
        PatchResult patchResult = EfixPatchProxy.proxyStatic(2691);
        if (patchResult.handled) {
            return (String) patchResult.result;
        }

        try {
            int loginBizType = AppSession.getInstance().getUserInfo().getBizType();
            if (loginBizType == 1) {
                bizLine = "city";
            } else if (loginBizType == 2) {
                bizLine = "coDelivery";
            }
        } catch (Exception e) {
            bizLine = "";
        }
        return bizLine;
    }

    /** 是否为乡村任务 */
    private static boolean isVillage = false;

    /**
     * The value lasts for the whole process until changed and is not reset after a report, so
     * later events that add is_village carry it.
     */
    public static void setVillage(boolean village) {
        isVillage = village;
    }

    /**
     * 构建公共上报参数
     */
    private static Map<String, String> buildCommonParams() {
        PatchResult patchResult = EfixPatchProxy.proxyStatic(2693);
        if (patchResult.handled) {
            return (Map<String, String>) patchResult.result;
        }

        // A new mutable map is returned on each call, so callers can add scene-specific tags
        // without touching other events.
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "is_lego", "0");
        NullSafeOps.safeMapPut(params, "biz_line", getBizLine());
        return params;
    }

    /**
     * 寄件列表请求统计
     */
    public static void reportSendPackageList(PackageListQuery query) {
        if (EfixPatchProxy.proxyStaticOneArg(query, 2695).handled) {
            return;
        }
        // A null query sends nothing.
        if (query == null) {
            return;
        }
        // When this AB switch is on nothing is sent and the query's one-shot flags are not
        // cleared.
        if (AbTest.isTrue("ab_pro_send_report_50900", false)) {
            return;
        }

        // 1. 构建上报数据
        Map<String, String> stringVals = buildCommonParams();
        // The scene tag is what tells this event apart from the others sent under the same id.
        NullSafeOps.safeMapPut(stringVals, "scene", "send_package_list");
        // pageNo is a String, so String.valueOf sends a null page number as the text "null"
        // instead of leaving it out.
        NullSafeOps.safeMapPut(stringVals, "page_no", String.valueOf(query.pageNo));
        NullSafeOps.safeMapPut(stringVals, "post_type", query.postType);
        NullSafeOps.safeMapPut(stringVals, "only_query_task", query.onlyQueryTask ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "task_status_field", query.taskStatusField);
        NullSafeOps.safeMapPut(stringVals, "is_load_more", query.isLoadMore ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "has_next_page", query.hasNextPage ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "is_empty", query.isEmpty ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "is_village", isVillage ? "1" : "0");
        // A null source falls back to "other", the same value the query's constructor sets.
        NullSafeOps.safeMapPut(stringVals, "source", query.source != null ? query.source : "other");
        NullSafeOps.safeMapPut(stringVals, "is_from_detail", query.isFromDetail?"1" : "0");
        NullSafeOps.safeMapPut(stringVals, "is_background", query.isBackground?"1" : "0");

        HashMap<String, String> strings = new HashMap<>();
        // The employee id goes in the separate strings map, not among the tags.
        NullSafeOps.safeMapPut(strings, "target_emp_id", query.targetEmpId);

        HashMap<String, Long> longs = new HashMap<>();
        NullSafeOps.safeMapPut(longs, "total_task_num", query.totalTaskNum);
        NullSafeOps.safeMapPut(longs, "home_task_num", query.homeTaskNum);
        NullSafeOps.safeMapPut(longs, "post_task_num", query.postTaskNum);
        NullSafeOps.safeMapPut(longs, "task_list_count", query.taskListCount);
        NullSafeOps.safeMapPut(longs, "current_list_count", query.currentListCount);

        // 2. 调用上报接口
        PmmReportUtil.reportPmmAll(92277, stringVals, strings, longs, null);

        // 3. 上报后重置标记
        query.isFromDetail = false;
        // The flags are cleared only after a send, so a query object reused for the next request
        // reports both as 0 unless the caller sets them again.
        query.isBackground = false;
    }

    /**
     * 拍照统计
     */
    public static void reportTakePhoto(TakePhotoInfo takePhotoInfo) {
        // Unlike the other events, this one neither consults the patch proxy nor uses the common
        // params, so it carries no is_lego, biz_line or is_village tag.
        if (takePhotoInfo == null) {
            return;
        }

        HashMap<String, String> stringVals = new HashMap<>();
        NullSafeOps.safeMapPut(stringVals, "scene", "send_package_take_photo");
        NullSafeOps.safeMapPut(stringVals, "is_continue", takePhotoInfo.isContinue ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "is_success_open_camera", takePhotoInfo.isOpenCameraSuccess ? "1" : "0");
        // openFailCode defaults to -1 in TakePhotoInfo, so an unset code is sent as "-1".
        NullSafeOps.safeMapPut(stringVals, "fail_open_code", String.valueOf(takePhotoInfo.openFailCode));
        NullSafeOps.safeMapPut(stringVals, "is_black", takePhotoInfo.isBlack ? "1" : "0");

        HashMap<String, String> strings = new HashMap<>();
        NullSafeOps.safeMapPut(strings, "fail_open_reason", takePhotoInfo.openFailReason);

        HashMap<String, Long> longs = new HashMap<>();
        NullSafeOps.safeMapPut(longs, "photo_count", takePhotoInfo.photoCount);

        HashMap<String, Float> floats = new HashMap<>();
        // costTime is the only float metric here; photoCount goes to the longs map.
        NullSafeOps.safeMapPut(floats, "cost_time", takePhotoInfo.costTime);

        PmmReportUtil.reportPmmAll(92277, stringVals, strings, longs, floats);
    }

    /**
     * 跳转v3统计
     */
    public static void reportJumpV3(boolean jumpSuccess, boolean skipLogin, boolean isParentAccount, boolean isSpecialAccount, String triggerFrom) {
        // Booleans are passed to the proxy as bytes 1 or 0.
        if (EfixPatchProxy.proxyStaticFiveArgs(jumpSuccess ? (byte) 1 : (byte) 0, skipLogin ? (byte) 1 : (byte) 0, isParentAccount ? (byte) 1 : (byte) 0, isSpecialAccount ? (byte) 1 : (byte) 0,
                triggerFrom, 2702).handled) {
            return;
        }
        Map<String, String> stringVals = buildCommonParams();
        NullSafeOps.safeMapPut(stringVals, "scene", "send_jump_v3");
        NullSafeOps.safeMapPut(stringVals, "success", jumpSuccess ? "1" : "0");
        // Tag names differ from parameter names: skipLogin is sent as is_master, isParentAccount
        // as jump_self_post and isSpecialAccount as hit_home_grey.
        NullSafeOps.safeMapPut(stringVals, "is_master", skipLogin ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "jump_self_post", isParentAccount ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "hit_home_grey", isSpecialAccount ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "is_village", isVillage ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "source", triggerFrom != null ? triggerFrom : "other");

        // This event has no string or long metrics, so empty maps are passed, and null for floats.
        PmmReportUtil.reportPmmAll(92277, stringVals, new HashMap<>(), new HashMap<>(), null);
    }

    /**
     * 首页弹窗统计
     */
    public static void reportHomeAlert(boolean isHave
        , boolean hasGuidance, int guideType, int guideSubType
        , boolean hasPopUpInfo, int popType, int popupType
        , boolean isMaster, boolean fromDetail, boolean isBackground) {
        // The ten arguments go to the proxy as an array, with booleans as bytes 1/0, ints as is,
        // and null as the instance because the method is static.
        if (EfixPatchProxy.proxyWithArgArray(new Object[]{isHave ? (byte) 1 : (byte) 0, hasGuidance ? (byte) 1 : (byte) 0, guideType, guideSubType, hasPopUpInfo ? (byte) 1 : (byte) 0, popType, popupType,
                isMaster ? (byte) 1 : (byte) 0, fromDetail ? (byte) 1 : (byte) 0, isBackground ? (byte) 1 : (byte) 0}, null, 2706).handled) {
            return;
        }
        Map<String, String> stringVals = buildCommonParams();
        NullSafeOps.safeMapPut(stringVals, "scene", "send_home_alert");
        // isHave is sent as success and isMaster as is_major; the int types are sent as decimal
        // text, so guideType 3 becomes "3".
        NullSafeOps.safeMapPut(stringVals, "success", isHave ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "has_guidance", hasGuidance ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "guidance_type", String.valueOf(guideType));
        NullSafeOps.safeMapPut(stringVals, "guidance_style_type", String.valueOf(guideSubType));
        NullSafeOps.safeMapPut(stringVals, "has_pop_up_info", hasPopUpInfo ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "pop_type", String.valueOf(popType));
        NullSafeOps.safeMapPut(stringVals, "popup_type", String.valueOf(popupType));
        NullSafeOps.safeMapPut(stringVals, "is_major", isMaster ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "is_village", isVillage ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "is_from_detail", fromDetail ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "is_background", isBackground ? "1" : "0");

        PmmReportUtil.reportPmmAll(92277, stringVals, new HashMap<>(), new HashMap<>(), null);
    }

    /**
     * 消息提示条展示统计
     */
    public static void reportNoticeBarShow(int infoType, int styleType, boolean hasExtra,
                                           String msgCode, int count) {
        if (EfixPatchProxy.proxyStaticFiveArgs(infoType, styleType, hasExtra ? (byte) 1 : (byte) 0, msgCode, count, 2711).handled) {
            return;
        }
        Map<String, String> stringVals = buildCommonParams();
        NullSafeOps.safeMapPut(stringVals, "scene", "send_notice_bar_show");
        // infoType and styleType reuse the guidance_type and guidance_style_type tags of the home
        // alert event.
        NullSafeOps.safeMapPut(stringVals, "guidance_type", String.valueOf(infoType));
        NullSafeOps.safeMapPut(stringVals, "guidance_style_type", String.valueOf(styleType));
        NullSafeOps.safeMapPut(stringVals, "is_bind_guidance", hasExtra ? "1" : "0");
        // A null msgCode is sent as an empty string, whereas reportPushMsg leaves the same tag
        // out.
        NullSafeOps.safeMapPut(stringVals, "new_msg_post_type", msgCode != null ? msgCode : "");
        NullSafeOps.safeMapPut(stringVals, "is_village", isVillage ? "1" : "0");

        HashMap<String, Float> floats = new HashMap<>();
        // The count is sent as a float; ints up to 16,777,216 convert exactly, so 12 becomes 12.0.
        NullSafeOps.safeMapPut(floats, "new_msg_order_count", (float) count);

        PmmReportUtil.reportPmmAll(92277, stringVals, new HashMap<>(), new HashMap<>(), floats);
    }

    /**
     * 消息推送统计
     */
    public static void reportPushMsg(String type, String code) {
        if (EfixPatchProxy.proxyStaticTwoArgs(type, code, 2712).handled) {
            return;
        }
        Map<String, String> stringVals = buildCommonParams();
        NullSafeOps.safeMapPut(stringVals, "scene", "send_push_msg");
        NullSafeOps.safeMapPut(stringVals, "msg_type", type != null ? type : "");
        // The post type tag is added only for a non-null code, so an event without one lacks the
        // key instead of carrying an empty value.
        if (code != null) {
            NullSafeOps.safeMapPut(stringVals, "new_msg_post_type", code);
        }
        NullSafeOps.safeMapPut(stringVals, "is_village", isVillage ? "1" : "0");

        PmmReportUtil.reportPmmAll(92277, stringVals, new HashMap<>(), new HashMap<>(), null);
    }

    /**
     * 弹窗展示统计
     */
    public static void reportPopupShow(int popType, int popupType, boolean isAutoShow, boolean isClickFromTopViewShow) {
        if (EfixPatchProxy.proxyStaticFourArgs(popType, popupType, isAutoShow ? (byte) 1 : (byte) 0, isClickFromTopViewShow ? (byte) 1 : (byte) 0, 2714).handled) {
            return;
        }
        Map<String, String> stringVals = buildCommonParams();
        NullSafeOps.safeMapPut(stringVals, "scene", "send_popup_show");
        NullSafeOps.safeMapPut(stringVals, "pop_type", String.valueOf(popType));
        NullSafeOps.safeMapPut(stringVals, "popup_type", String.valueOf(popupType));
        // An auto show sends "1" and a manual show sends "0".
        NullSafeOps.safeMapPut(stringVals, "is_auto", isAutoShow?"1" : "0");
        // isClickFromTopViewShow is sent as is_restore.
        NullSafeOps.safeMapPut(stringVals, "is_restore", isClickFromTopViewShow ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "is_village", isVillage ? "1" : "0");

        PmmReportUtil.reportPmmAll(92277, stringVals, new HashMap<>(), new HashMap<>(), null);
    }

    /**
     * 提醒已读统计
     */
    public static void reportAlertRead(String pushType, String alertSource, boolean isSuccess) {
        if (EfixPatchProxy.proxyStaticThreeArgs(pushType, alertSource, isSuccess ? (byte) 1 : (byte) 0, 2716).handled) {
            return;
        }
        // This event, like reportAppoint, adds no is_village tag.
        Map<String, String> stringVals = buildCommonParams();
        NullSafeOps.safeMapPut(stringVals, "scene", "send_alert_read");
        // pushType is sent as alert_type, empty when null; a null alertSource becomes "other".
        NullSafeOps.safeMapPut(stringVals, "alert_type", pushType != null ? pushType : "");
        NullSafeOps.safeMapPut(stringVals, "source", alertSource != null ? alertSource : "other");
        NullSafeOps.safeMapPut(stringVals, "success", isSuccess ? "1" : "0");

        PmmReportUtil.reportPmmAll(92277, stringVals, new HashMap<>(), new HashMap<>(), null);
    }

    /**
     * 任务基础信息更新统计
     */
    public static void reportTaskBaseInfo(long taskId, String sourcePage, String source,
                                           boolean needReportDataExist,
                                           String oldStatus, String newStatus, String opCode) {
        // The seven arguments go to the proxy as an array, with taskId boxed and the boolean
        // passed as byte 1/0.
        if (EfixPatchProxy.proxyWithArgArray(new Object[]{taskId, sourcePage, source, needReportDataExist ? (byte) 1 : (byte) 0, oldStatus, newStatus, opCode}, null, 2718).handled) {
            return;
        }
        Map<String, String> stringVals = buildCommonParams();
        NullSafeOps.safeMapPut(stringVals, "scene", "send_task_base_info");
        // A null sourcePage defaults to "home" and a null source to "other"; needReportDataExist
        // is sent as success and opCode as action.
        NullSafeOps.safeMapPut(stringVals, "source_page", sourcePage != null ? sourcePage : "home");
        NullSafeOps.safeMapPut(stringVals, "source", source != null ? source : "other");
        NullSafeOps.safeMapPut(stringVals, "success", needReportDataExist ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "old_task_status", oldStatus != null ? oldStatus : "");
        NullSafeOps.safeMapPut(stringVals, "new_task_status", newStatus != null ? newStatus : "");
        NullSafeOps.safeMapPut(stringVals, "action", opCode != null ? opCode : "");
        NullSafeOps.safeMapPut(stringVals, "is_village", isVillage ? "1" : "0");

        HashMap<String, Long> longs = new HashMap<>();
        // taskId is sent as a numeric long rather than as a text tag.
        NullSafeOps.safeMapPut(longs, "task_id", taskId);

        PmmReportUtil.reportPmmAll(92277, stringVals, new HashMap<>(), longs, null);
    }

    /**
     * 预约上报
     */
    public static void reportAppoint(boolean success, String errorMsg, int errorCode) {
        if (EfixPatchProxy.proxyStaticThreeArgs(success ? (byte) 1 : (byte) 0, errorMsg, errorCode, 2723).handled) {
            return;
        }
        Map<String, String> stringVals = buildCommonParams();
        NullSafeOps.safeMapPut(stringVals, "scene", "send_appoint");
        NullSafeOps.safeMapPut(stringVals, "success", success ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "error_msg", errorMsg != null ? errorMsg : "");

        HashMap<String, Long> longs = new HashMap<>();
        // errorCode is widened to long for the longs map, so -2 is sent as -2.
        NullSafeOps.safeMapPut(longs, "error_code", (long) errorCode);

        PmmReportUtil.reportPmmAll(92277, stringVals, new HashMap<>(), longs, null);
    }

    /**
     * 签署合同上报
     */
    public static void reportSignContract(boolean acceptDeposit, boolean success, String errorMsg, int errorCode, int waybillBind) {
        if (EfixPatchProxy.proxyStaticFiveArgs(acceptDeposit ? (byte) 1 : (byte) 0, success ? (byte) 1 : (byte) 0, errorMsg, errorCode, waybillBind, 2725).handled) {
            return;
        }
        Map<String, String> stringVals = buildCommonParams();
        NullSafeOps.safeMapPut(stringVals, "scene", "send_sign_contract");
        NullSafeOps.safeMapPut(stringVals, "accept_deposit_rule", acceptDeposit ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "success", success ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "error_msg", errorMsg != null ? errorMsg : "");
        // waybillBind goes out as decimal text among the tags, while errorCode goes to the longs
        // map.
        NullSafeOps.safeMapPut(stringVals, "waybill_bind", String.valueOf(waybillBind));
        NullSafeOps.safeMapPut(stringVals, "is_village", isVillage ? "1" : "0");

        HashMap<String, Long> longs = new HashMap<>();
        NullSafeOps.safeMapPut(longs, "error_code", (long) errorCode);

        PmmReportUtil.reportPmmAll(92277, stringVals, new HashMap<>(), longs, null);
    }

    /**
     * 运单创建上报
     */
    public static void reportWaybillCreate(boolean success, String errorMsg, int errorCode) {
        if (EfixPatchProxy.proxyStaticThreeArgs(success ? (byte) 1 : (byte) 0, errorMsg, errorCode, 2728).handled) {
            return;
        }
        Map<String, String> stringVals = buildCommonParams();
        NullSafeOps.safeMapPut(stringVals, "scene", "send_waybill_create");
        NullSafeOps.safeMapPut(stringVals, "success", success ? "1" : "0");
        NullSafeOps.safeMapPut(stringVals, "error_msg", errorMsg != null ? errorMsg : "");
        // The error fields are the same as in reportAppoint, but this event also carries
        // is_village.
        NullSafeOps.safeMapPut(stringVals, "is_village", isVillage ? "1" : "0");

        HashMap<String, Long> longs = new HashMap<>();
        NullSafeOps.safeMapPut(longs, "error_code", (long) errorCode);

        PmmReportUtil.reportPmmAll(92277, stringVals, new HashMap<>(), longs, null);
    }
}
