/*
 * Keeps the option lists and timing state used when handling package problems, returns and
 * scan-out. Fixed two-item option lists are built locally, while returned reasons, returned
 * statuses and problem reasons are filled from server responses. Every list is a final field that
 * is cleared and refilled in place, so a list taken from a getter sees later updates. A
 * preselected problem-handling option comes either from a waybill lookup or from flags the caller
 * already holds. Timings recorded by startTiming wait until reportInboundTiming reports or
 * discards them, and reportOutboundApi sends a separate event describing one outbound request and
 * its response.
 */
package com.valdanor.station.pop_repo.component;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.biztools.baseSetting.BasicSettingManager;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.JsonResultEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.pop_repo.entity.PopReasonOption;
import com.valdanor.station.pop_repo.entity.PopReturnInfoEntity;
import com.valdanor.station.scan_component.PopRepoEntity;
import com.valdanor.station.track.TrackReporter;
import com.valdanor.station.util.StartupUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoundationComponent {

    /**
     * Boxed, so it stays null until setAutoScanOut or syncAutoScanOut assigns it; isAutoScanOut
     * reads it through UnboxGuard.
     */
    private Boolean autoScanOut;

    /**
     * Overwritten by checkWaybillProblem and applyProblemOption, so it holds the package id from
     * the most recent of those calls.
     */
    public String packageId;

    private final List<PopReasonOption> returnedReasons = new ArrayList<>();

    private final List<PopReasonOption> returnedStatuses = new ArrayList<>();

    private final List<PopReasonOption> problemOptions = new ArrayList<>();

    private final List<PopReasonOption> addOptions = new ArrayList<>();

    private final List<PopReasonOption> problemReasons = new ArrayList<>();

    /**
     * Null means no scan timing is pending. startTiming fills it only while it is null, and
     * reportInboundTiming sets it back to null after reporting or on success, so one scan's
     * timings are reported at most once.
     */
    private Map<String, Long> timings;

    private Context context;

    /**
     * Pairs the return/mark-problem options with the "添加"/"不添加" add options.
     */
    public FoundationComponent(Context context) {
        this.context = context;
        initProblemOptions();
        initAddOptions();
    }


    /**
     * Same problem options as the other constructor, but addOptions gets the "是"/"否" labels
     * instead.
     */
    public FoundationComponent(Context context, int optionType) {
        this.context = context;
        initProblemOptions();
        initYesNoOptions();
    }

    private void initAddOptions() {
        // Clearing first keeps the list at exactly two entries, values 1 and 2, whichever init ran
        // before.
        addOptions.clear();
        PopReasonOption positive = new PopReasonOption(1, "添加");
        addOptions.add(positive);
        PopReasonOption negative = new PopReasonOption(2, "不添加");
        addOptions.add(negative);
    }

    private void initYesNoOptions() {
        addOptions.clear();
        PopReasonOption positive = new PopReasonOption(1, "是");
        addOptions.add(positive);
        PopReasonOption negative = new PopReasonOption(2, "否");
        addOptions.add(negative);
    }

    /**
     * The order matters: checkWaybillProblem and applyProblemOption pick by index, with 0 for
     * value 1 (return to courier) and 1 for value 2 (mark problem). Each call builds new option
     * objects, replacing any that an earlier call marked selected.
     */
    private void initProblemOptions() {
        problemOptions.clear();
        PopReasonOption returnOpt = new PopReasonOption(1, "退回快递公司");
        problemOptions.add(returnOpt);
        PopReasonOption problemOpt = new PopReasonOption(2, "标记异常");
        problemOptions.add(problemOpt);
    }

    public void setAutoScanOut(boolean autoScanOut) {
        this.autoScanOut = autoScanOut;
    }

    public boolean isAutoScanOut() {
        return UnboxGuard.unboxBoolean(autoScanOut);
    }

    public void syncAutoScanOut(int requestCode, Intent data, ViewGroup fragmentContainer) {
        // Request code 1 with a true "setting" extra binds the "scan_out" reminder. Whatever the
        // request code, the flag is then refreshed from the station settings.
        if (requestCode == 1) {
            // A null Intent, as when the launched screen sets no result, counts as false.
            boolean settingAutoScanout = data != null && data.getBooleanExtra("setting", false);
            if (settingAutoScanout) {
                BasicSettingManager.bindSettingReminder(
                        fragmentContainer, "scan_out");
            }
        }
        BasicSettingEntity.StationSettingDetailDTO stationSettingDetail = BasicSettingManager.getStationSettingDetail();
        if (stationSettingDetail != null) {
            // scanAutoOut 1 gives true and any other value false; when the settings detail is null
            // the flag keeps its previous value.
            autoScanOut = stationSettingDetail.scanAutoOut == 1;
        }
    }


    /**
     * 获取退回件数据
     */
    public void loadReturnedData() {
        String reqUrl = "/api/orion/op/status/returned";
        // Posts with an empty parameter map. Only a non-null, successful response with a result
        // replaces both lists, so any other response leaves the earlier contents in place.
        RequestUtil.postWithParams(reqUrl, null, new HashMap<>(), new JsonCallback<PopReturnInfoEntity>() {
            public void handleReturnResponse(int statusCode, PopReturnInfoEntity entity) {
                super.onSuccess(statusCode, entity);

                Logger.i("FoundationComponent", "parseReturnData onResponse");

                if (entity == null) {
                    return;
                }

                PopReturnInfoEntity.Result result = entity.getResult();
                if (!entity.success || result == null) {
                    return;
                }
                returnedReasons.clear();
                returnedReasons.addAll(result.getReturnedReason());
                returnedStatuses.clear();
                returnedStatuses.addAll(result.getReturnedStatus());
            }

            @Override
            public void onFailure(int statusCode, String errorResponse) {
                super.onFailure(statusCode, errorResponse);

                // The failure text is shown directly as a centered toast.
                ToastUtil.showTextCentered(errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, PopReturnInfoEntity object) {
                handleReturnResponse(statusCode, (PopReturnInfoEntity) object);
            }
        });
    }


    /**
     * 从服务器端获取异常原因列表
     */
    public void loadProblemReasons() {
        String loadUrl = "/api/orion/op/status/problem";

        // Unlike the other requests, this one sends null parameters and overrides no failure
        // handler, so failures fall to JsonCallback's default handling.
        RequestUtil.postWithParams(loadUrl, null, null, new JsonCallback<JsonResultEntity>() {
            public void handleProblemResponse(int statusCode, JsonResultEntity jsonResultEntity) {

                // The list is cleared only after this check, so an unsuccessful response keeps the
                // reasons from the previous load.
                if (!(jsonResultEntity.success && jsonResultEntity.result != null)) {
                    return;
                }
                problemReasons.clear();
                JsonArray array = JsonHelper.getJsonArray(jsonResultEntity.result, "problem_reason");
                // Each element of the result's "problem_reason" array becomes one option from its
                // "value" and "desc"; for example {"value":3,"desc":"x"} adds option (3, "x").
                for (int i = 0, len = array.size(); i < len; i++) {
                    JsonElement element = array.get(i);
                    problemReasons.add(new PopReasonOption(JsonHelper.getInt(element, "value"), JsonHelper.getString(element, "desc")));
                }
            }

            @Override
            public void onSuccess(int statusCode, JsonResultEntity object) {
                handleProblemResponse(statusCode, (JsonResultEntity) object);
            }
        });
    }


    /**
     * 根据运单号查询包裹可执行的问题处理选项
     */
    public void checkWaybillProblem(String waybillCode, final ResultCallback<PopReasonOption> successCallback,
                                    final ResultCallback<String> errorCallback) {
        String reqUrl = "/api/orion/op/package/wb/problem";

        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "waybill_code", waybillCode);

        RequestUtil.postWithParams(reqUrl, null, params, new JsonCallback<JsonResultEntity>() {
            @Override
            public void onFailure(int statusCode, String errorResponse) {
                super.onFailure(statusCode, errorResponse);
                // The raw failure text is forwarded unchanged to the caller's error callback.
                errorCallback.accept(errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, JsonResultEntity object) {
                handleWaybillProblem(statusCode, (JsonResultEntity) object);
            }

            public void handleWaybillProblem(int statusCode, JsonResultEntity jsonResultEntity) {
                // An unsuccessful or result-less response reports errorMsg to errorCallback and
                // never calls successCallback.
                if (!(jsonResultEntity.success && jsonResultEntity.result != null)) {
                    errorCallback.accept(jsonResultEntity.errorMsg);
                    return;
                }

                // packageId is stored before the option is chosen, so it is already set when
                // successCallback runs.
                packageId = JsonHelper.getString(jsonResultEntity.result, "package_id");
                boolean canReturn = JsonHelper.getBoolean(jsonResultEntity.result, "can_return");
                boolean canMarkProblem = JsonHelper.getBoolean(jsonResultEntity.result, "can_mark_problem");

                initProblemOptions();

                PopReasonOption appliedProblem = null;
                // Only a single permitted action is preselected. For example, can_return true with
                // can_mark_problem false selects the return option. If both flags are true or both
                // are false, null is passed and no option is marked selected.
                if (canReturn && !canMarkProblem) {
                    appliedProblem = NullSafeOps.safeListGet(problemOptions, 0);
                    appliedProblem.selected = true;
                } else if (!canReturn && canMarkProblem) {
                    appliedProblem = NullSafeOps.safeListGet(problemOptions, 1);
                    appliedProblem.selected = true;
                }

                successCallback.accept(appliedProblem);
            }
        });
    }

    /**
     * 根据本地已知的可退回/可标记异常状态选择问题处理选项
     */
    public void applyProblemOption(String packageId, boolean canReturn, boolean canMarkProblem, final ResultCallback<PopReasonOption> callback) {
        // Same selection rule as checkWaybillProblem but without a request; the callback runs
        // synchronously before this method returns.
        this.packageId = packageId;
        initProblemOptions();
        PopReasonOption appliedProblem = null;
        if (canReturn && !canMarkProblem) {
            appliedProblem = NullSafeOps.safeListGet(problemOptions, 0);
            appliedProblem.selected = true;
        } else if (!canReturn && canMarkProblem) {
            appliedProblem = NullSafeOps.safeListGet(problemOptions, 1);
            appliedProblem.selected = true;
        }
        callback.accept(appliedProblem);
    }

    /**
     * Each getter returns the field itself rather than a copy, so callers see clears and refills
     * as they happen.
     */
    public List<PopReasonOption> getReturnedReasons() {
        return returnedReasons;
    }

    public List<PopReasonOption> getReturnedStatuses() {
        return returnedStatuses;
    }

    public List<PopReasonOption> getProblemOptions() {
        return problemOptions;
    }

    public List<PopReasonOption> getAddOptions() {
        return addOptions;
    }

    public List<PopReasonOption> getProblemReasons() {
        return problemReasons;
    }

    public void startTiming(ScanResult2 scanResult) {
        if (timings == null) {
            // Starts from a new map holding a copy of the scan's OCR event timings.
            timings = new HashMap<>(scanResult.timings);  // OCR过程的几个事件点
            // On a PDA with at least three timestamps, adjacent differences are added. For
            // example, timestamps 100, 250 and 280 give pda_ocr 150 and pda_save_img 30.
            if (AppInfo.isPda() && scanResult.timestamps != null && NullSafeOps.safeListSize(scanResult.timestamps) >= 3) {
                NullSafeOps.safeMapPut(timings, "pda_ocr", UnboxGuard.unboxLong(NullSafeOps.safeListGet(scanResult.timestamps, 1)) - UnboxGuard.unboxLong(NullSafeOps.safeListGet(scanResult.timestamps, 0)));
                NullSafeOps.safeMapPut(timings, "pda_save_img", UnboxGuard.unboxLong(NullSafeOps.safeListGet(scanResult.timestamps, 2)) - UnboxGuard.unboxLong(NullSafeOps.safeListGet(scanResult.timestamps, 1)));
            }
        }
    }

    public void reportInboundTiming(boolean success, long apiStart, long ts, int source, int srcType) {
        // && binds tighter than ||, so this returns when timings are null, when the device is not
        // a PDA and the map is empty, or on success. Only success discards the pending timings;
        // the other early exits keep them for a later call.
        if (timings == null || !AppInfo.isPda() && NullSafeOps.safeMapSize(timings) == 0 || success) {
            if (success) {
                timings = null;
            }
            return;
        }

        // Only source 1 is reported; other sources return and leave the timings pending.
        if (source != 1) {
            return;
        }

        // The absolute end_ocr value becomes the gap until the API start, then is removed so it
        // isn't reported itself. For example, end_ocr 1000 and apiStart 1300 give biz_ocr 300.
        if (timings.containsKey("end_ocr")) {
            NullSafeOps.safeMapPut(timings, "biz_ocr", apiStart - UnboxGuard.unboxLong((Long) NullSafeOps.safeMapGet(timings, "end_ocr")));
            timings.remove("end_ocr");
        }
        // Measured at the time of this call, so it covers everything from apiStart until the
        // report.
        NullSafeOps.safeMapPut(timings, "inbounds_prepare", System.currentTimeMillis() - apiStart);

        // srcType 2 maps to scene 3, srcType 4 to scene 5, and any other value to 0.
        NullSafeOps.safeMapPut(timings, "scene", (long) (srcType == 2 ? 3 : srcType == 4 ? 5 : 0));
        NullSafeOps.safeMapPut(timings, "abLongLink", (long) (StartupUtils.isLongLinkRequest() ? 1 : 0));
        NullSafeOps.safeMapPut(timings, "check_style", ts);

        StringBuilder sb = new StringBuilder();
        for (String key : timings.keySet()) {
            sb.append(key).append(":").append(NullSafeOps.safeMapGet(timings, key)).append(",");
        }
        HashMap<String, String> attrs = new HashMap<>();
        // The scene value is also sent as a string tag alongside the long fields.
        NullSafeOps.safeMapPut(attrs, "scene", "" + NullSafeOps.safeMapGet(timings, "scene"));
        // The whole timings map, including the keys copied from the scan, is sent as long fields.
        CustomReport.CustomReportBuilder reportBuilder = new CustomReport.CustomReportBuilder().setTags(attrs).setLongFields(timings).setReportId(90512L);
        CustomReport report = reportBuilder.build();
        TrackReporter.getInstance().report(report);
        // Cleared after reporting so the next scan's startTiming can record fresh values.
        timings = null;
    }

    public void reportOutboundApi(String scene, String signer, String waybillCode, boolean confirmFlag, boolean isManual, StationBaseHttpEntity entity) {

        // The whole report is wrapped in a try, so an exception while building or sending it is
        // logged here and does not reach the caller.
        try {

            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("scene", scene);
            tagMap.put("confirm_flag", String.valueOf(confirmFlag));
            tagMap.put("is_manual", String.valueOf(isManual));

            Map<String, String> attrMap = new HashMap<>();
            if (waybillCode != null) {
                attrMap.put("waybill_code", waybillCode);
            }
            if (signer != null) {
                attrMap.put("signer", signer);
            }

            HashMap<String, Long> longSet = new HashMap<>();

            // need_confirm stays true only for a response whose toast has at least one button,
            // where the first or second button's event type is 1001 or 1006. For example, buttons
            // with types 1006 and 2 give true, while a single button with type 5 gives false.
            boolean needConfirm = true;
            if (entity != null) {
                tagMap.put("request_success", String.valueOf(entity.success));
                tagMap.put("error_code", String.valueOf(entity.errorCode));
                if (entity.errorMsg != null) {
                    attrMap.put("error_msg", entity.errorMsg);
                }
                // Only a PopRepoEntity response with a result adds the package id and the outbound
                // result fields.
                if (entity instanceof PopRepoEntity) {
                    PopRepoEntity.Result result = ((PopRepoEntity) entity).getResult();
                    if (result != null) {
                        attrMap.put("package_id", String.valueOf(result.packageId));
                        tagMap.put("out_success", String.valueOf(result.scanOutSuccess));
                        tagMap.put("out_result_type", String.valueOf(result.outBoundResultType));
                    }
                }

                if (entity.toast != null) {
                    tagMap.put("toast_type", entity.toast.type);
                    if (entity.toast.btn_list != null && entity.toast.btn_list.size() > 0) {
                        int eventType1 = entity.toast.btn_list.get(0).event_type;
                        tagMap.put("event_type_1", String.valueOf(eventType1));
                        // With only one button this stays 0, which is not in the list, so the
                        // check then depends on the first button alone.
                        int eventType2 = 0;
                        if (entity.toast.btn_list.size() > 1) {
                            eventType2 = entity.toast.btn_list.get(1).event_type;
                            tagMap.put("event_type_2", String.valueOf(eventType2));
                        }
                        List<Integer> eventList = Arrays.asList(1001, 1006);
                        if (!eventList.contains(eventType1) && !eventList.contains(eventType2)) {
                            needConfirm = false;
                        }
                    } else {
                        needConfirm = false;
                    }
                } else {
                    needConfirm = false;
                }
            } else {
                needConfirm = false;
            }

            tagMap.put("need_confirm", String.valueOf(needConfirm));

            CustomReport.CustomReportBuilder reportBuilder = new CustomReport.CustomReportBuilder().setTags(tagMap).setLongFields(longSet).setExtras(attrMap).setReportId(92261L);
            CustomReport customReport = reportBuilder
                    .build();
            TrackReporter.getInstance().report(customReport);
        } catch (Exception e) {
            PLog.e("FoundationComponent", "reportOutboundApi: " + NullSafeOps.safeExceptionMessage(e));
        }
    }
}
