/*
 * Signs out batches of station packages, first retrying offline waybill photo uploads when needed,
 * then splitting the selected packages into JSON pages that are posted one request per page.
 * checkUploadUrlAndQueryBatchSign is the entry point and leads to splitAndQueryBatchSign, which
 * calls sendBatchSignRequest for each page. Each successful response is matched back onto the
 * package groups held in the BatchSignStore singleton; that map is edited in place, saved, and
 * then reported to the listener. A separate path fetches a package's mobile number from the server
 * when packageDate is empty, and dials it.
 */
package com.valdanor.station.send_home.batch_sign;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.melvetor.android.common.callback.ICommonCallBack;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.base.widget.style.LoadingStyle;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.packetDetail.identity.DialHelper;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.packages.SensitiveDataResponse;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.network.packageapi.PackageApi;
import com.valdanor.station.report.BatchPopReporter;
import com.valdanor.station.send_home.SendHomeData.PackageItem;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendBatchSignUtils {

    /**
     * Dials packageDate at once when it is set. Otherwise it requests sensitive data of type 9,
     * which writes the returned mobile into packageDate, and the callback dials only if that write
     * left a non-empty value. A failed fetch ends with the toast from fetchSensitiveData.
     */
    public static void showPackageIdentity(Context context, PackageItem packageItem) {
        if (!TextUtils.isEmpty(packageItem.packageDate)) {
            DialHelper.dialPhone(context, packageItem.packageDate);
        } else {
            fetchSensitiveData(context, 9, packageItem, (code, data) -> showIdentityIfPresent(packageItem, context, code, data));
        }
    }

    /**
     * The code and data arguments are not read; the number comes from packageItem, which
     * fetchSensitiveData fills before it invokes the callback.
     */
    private static void showIdentityIfPresent(PackageItem packageItem, Context context, int i, SensitiveDataResponse.SensitiveData data) {
        if (!TextUtils.isEmpty(packageItem.packageDate)) {
            DialHelper.dialPhone(context, packageItem.packageDate); // 展示弹框
        }
    }

    /**
     * Counts entries for reporting, then signs either directly (from home, or when no offline
     * upload failed) or after re-uploading offline photos whose uploadUrl is empty or "fail". The
     * listener hears from sendBatchSignRequest once for each page whose response succeeds.
     */
    public static void checkUploadUrlAndQueryBatchSign(boolean fromHome, int outFlag, List<List<PackageItem>> packageListDTOList, int position, BatchSignListener listener, Activity activity) {
        PLog.i("CommonUtils", "checkUploadUrlAndQueryBatchSign, isHome: " + fromHome + ", outFlag: " + outFlag + ", position: " + position);
        // totalPicCnt counts every entry, null ones included, while totalWbPicCnt counts only
        // non-null entries that are not env; groups of 3 and 2 entries holding one env entry give
        // 5 and 4.
        long totalPicCnt = 0;
        long totalWbPicCnt = 0;
        HashMap<String, Long> reportMap = new HashMap<>();
        HashMap<String, Float> extraMap = new HashMap<>();
        List<PackageItem> packageListDTOListOfUploadFail = new ArrayList<>();
        if (packageListDTOList != null) {
            Iterator<List<PackageItem>> listIterator = NullSafeOps.safeListIterator(packageListDTOList);
            while (listIterator.hasNext()) {
                Iterator<PackageItem> itemIterator = NullSafeOps.safeListIterator(listIterator.next());
                while (itemIterator.hasNext()) {
                    PackageItem packageItem = itemIterator.next();
                    totalPicCnt++;
                    if (packageItem != null && !packageItem.env)
                        totalWbPicCnt++;
                    // Only offline entries are retried. An uploadUrl of "fail" is treated like an
                    // empty one, the same test splitAndQueryBatchSign uses when choosing which
                    // URLs to send.
                    if (packageItem != null && packageItem.offline && (TextUtils.isEmpty(packageItem.uploadUrl) || TextUtils.equals("fail", packageItem.uploadUrl)))
                        packageListDTOListOfUploadFail.add(packageItem);
                }
            }
            // Both keys are written only when the list is non-null, so a null list reports no
            // counts.
            NullSafeOps.safeHashMapPut(reportMap, "pic_cnt", totalPicCnt);
            NullSafeOps.safeHashMapPut(reportMap, "waybill_cnt", totalWbPicCnt);
        }
        PLog.i("CommonUtils", "packageListDTOListOfUploadFail size: " + NullSafeOps.safeListSize(packageListDTOListOfUploadFail));
        // From home the upload retry is skipped and signing uses whatever URLs the entries already
        // hold.
        if (fromHome) {
            BatchSignReporter.reportLackPicRate(packageListDTOList, reportMap, extraMap, totalWbPicCnt, "upload_direct");
            splitAndQueryBatchSign(fromHome, outFlag, packageListDTOList, position, listener, activity);
        } else {
            if (NullSafeOps.safeListSize(packageListDTOListOfUploadFail) > 0) {
                // Effectively final copies are needed because the anonymous callback below
                // captures them, and the counters were reassigned above.
                long finalTotalPicCnt = totalPicCnt;
                long finalTotalWbPicCnt = totalWbPicCnt;
                // Parsed with 20000 as the fallback, so a missing AB value and a non-numeric one
                // both give 20000.
                long timeout = NumberUtils2.parseLong(AbTest.getStringValue("ab_upload_multi_timeout_50200", "20000"), 20000L);
                new MultiImageUploadTask(packageListDTOListOfUploadFail, new MultiImageUploadTask.TaskCallback() {

                    @Override
                    public void onTaskStart(int total) {
                        if (activity instanceof BaseStationActivity) {
                            ((BaseStationActivity) activity).showMessageWithFlag("加载中", true, LoadingStyle.MESSAGE.label);
                        }
                    }

                    @Override
                    public void onItemUploaded(int done, int total, boolean isTimeout) {
                    }

                    @Override
                    public void onTaskEnd(int successCount, boolean isTimeout, int lackPicCnt) {
                        // Hidden before any branch, so the mask goes away whatever the outcome;
                        // sendBatchSignRequest shows its own mask later.
                        if (activity instanceof BaseStationActivity) {
                            ((BaseStationActivity) activity).hideMask();
                        }
                        PLog.i("CommonUtils", "onTaskEnd, hasFailItem: " + isTimeout);
                        long finalLackPicCnt = lackPicCnt;
                        // On timeout the user chooses whether to sign with the photos uploaded so
                        // far; without a timeout signing goes ahead directly.
                        if (isTimeout) {
                            // The dialog needs a live activity; for a destroyed or finishing one
                            // only an error is logged and no sign request is sent.
                            if (activity != null && (!activity.isDestroyed()) && (!activity.isFinishing())) {
                                // The zero check prevents a division by zero; for example, 3
                                // lacking photos out of 12 entries give a rate of 0.25.
                                if (finalTotalPicCnt != 0) {
                                    NullSafeOps.safeHashMapPut(reportMap, "timeout_lack_pic_cnt", finalLackPicCnt);
                                    NullSafeOps.safeHashMapPut(extraMap, "timeout_lack_pic_rate", (finalLackPicCnt * 1.0f) / finalTotalPicCnt);
                                }

                                StandardNormalDialog standardDialog = new StandardNormalDialog();
                                standardDialog.setContentWithSplit("部分面单图片上传中，请选择是否继续签收", "选择直接签收，即以当前已上传的面单及环境照片进行签收；" +
                                        "选择取消，请自行手动签收", "直接签收", "取消", true);
                                // Close and cancel only report the cancel scene and leave the
                                // packages unsigned; only confirm continues to
                                // splitAndQueryBatchSign.
                                standardDialog.setListener(new StandardNormalDialog.NormalDialogListener() {

                                    @Override
                                    public void onClose() {
                                        BatchSignReporter.reportSignScene("upload_timeout_cancel", reportMap, extraMap);
                                    }

                                    @Override
                                    public boolean onCancel() {
                                        BatchSignReporter.reportSignScene("upload_timeout_cancel", reportMap, extraMap);
                                        return true;
                                    }

                                    @Override
                                    public boolean onConfirm() {
                                        BatchSignReporter.reportLackPicRate(packageListDTOList, reportMap, extraMap, finalTotalWbPicCnt, "upload_timeout_continue");
                                        splitAndQueryBatchSign(fromHome, outFlag, packageListDTOList, position, listener, activity);
                                        return true;
                                    }
                                });
                                // The cast requires activity to be a FragmentActivity.
                                standardDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "ensuredialog");
                            } else {
                                PLog.e("CommonUtils", "error activity");
                            }
                        } else {
                            BatchSignReporter.reportLackPicRate(packageListDTOList, reportMap, extraMap, finalTotalWbPicCnt, "upload_direct");
                            splitAndQueryBatchSign(fromHome, outFlag, packageListDTOList, position, listener, activity);
                        }
                    }
                }, timeout).start(activity);
            } else {
                BatchSignReporter.reportLackPicRate(packageListDTOList, reportMap, extraMap, totalWbPicCnt, "upload_direct");
                splitAndQueryBatchSign(fromHome, outFlag, packageListDTOList, position, listener, activity);
            }
        }
    }

    /**
     * Non-empty result fields overwrite packageItem: mobile goes to packageDate, customerName to
     * packageTime and waybillCode to packageNote, while empty ones keep the old values. The
     * callback runs, with code 0, only for a successful response carrying a result. Failures show
     * a toast instead and never call it.
     */
    private static void fetchSensitiveData(Context context, int type, PackageItem packageItem, ICommonCallBack<SensitiveDataResponse.SensitiveData> callback) {
        PackageApi.reverseSensitiveData(packageItem.packageId, type, new JsonCallback<SensitiveDataResponse>() {

            @Override
            public void onFailure(int code, String msg) {
                super.onFailure(code, msg);
                // The cast requires context to be an Activity.
                ToastUtil.showInActivity((Activity) context, msg);
            }

            @Override
            public void onSuccess(int code, SensitiveDataResponse response) {
                handleSensitiveResponse(code, (SensitiveDataResponse) response);
            }

            public void handleSensitiveResponse(int code, SensitiveDataResponse response) {
                super.onSuccess(code, response);
                if (response == null) {
                    return;
                }
                if (response.result != null && response.success) {
                    String mobile = response.result.mobile;
                    if (!TextUtils.isEmpty(mobile)) {
                        packageItem.packageDate = mobile;
                    }
                    if (!TextUtils.isEmpty(response.result.customerName)) {
                        packageItem.packageTime = response.result.customerName;
                    }
                    if (!TextUtils.isEmpty(response.result.waybillCode)) {
                        packageItem.packageNote = response.result.waybillCode;
                    }
                    // Invoked after the item fields are written, so the callback can read them
                    // from packageItem.
                    callback.invoke(0, response.result);
                } else {
                    ToastUtil.showInActivity((Activity) context, response.errorMsg);
                }
            }
        });
    }

    // 分片出库
    private static void splitAndQueryBatchSign(boolean fromHome, int outFlag, List<List<PackageItem>> packageListDTOList, int position, BatchSignListener listener, Activity activity) {
        // The whole build sits in one try. Any exception, including a JSON error, is logged and
        // stops later pages, while pages already sent are not undone.
        try {
            // Page size comes from remote configuration and falls back to 50 when the key is
            // missing or unparsable.
            int pageSize = NumberUtils2.parseInt(Configuration.getInstance().getConfiguration("station_scan.send_page_size", "50"), 50);
            JSONObject productInfo;
            JSONArray productInfoList = new JSONArray();
            for (List<PackageItem> packageListDTOList1 : packageListDTOList) {
                if (packageListDTOList1 != null) {
                    // Holds the env photo URLs of this group's selected entries; the same array
                    // object is attached as env_images to every entry the group adds.
                    JSONArray envImages = new JSONArray();
                    int envImageCount = 0;
                    for (PackageItem packageItem : packageListDTOList1) {
                        // From home every non-null entry is taken; elsewhere only checked entries
                        // are.
                        if (packageItem != null && (fromHome || packageItem.isChecked())) {
                            if (packageItem.env) {
                                if (!TextUtils.isEmpty(packageItem.uploadUrl) && !TextUtils.equals("fail", packageItem.uploadUrl))
                                    envImages.put(packageItem.uploadUrl);
                            } else {
                                // envImageCount rises for each selected entry that is not env, and
                                // serves as the group's size in the page check below.
                                envImageCount++;
                            }
                        }
                    }
                    // 已累积的数量加上本批待签收的包裹数超过pageSize，先发出请求
                    if (productInfoList.length() > 0 && productInfoList.length() + envImageCount > pageSize) {
                        // Example: with pageSize 50, 40 pending entries and a group with 15
                        // non-env entries, 40 + 15 > 50, so the 40 go out first and the group
                        // starts a fresh page. The length test keeps an empty page from being
                        // sent.
                        PLog.i("CommonUtils", "queryBatchSign out: " + envImageCount);
                        sendBatchSignRequest(productInfoList, outFlag, position, listener, activity);
                        // A new array replaces the old one instead of clearing it, because the
                        // callback in sendBatchSignRequest keeps the sent array and passes it to
                        // the reporter later.
                        productInfoList = new JSONArray();
                    }
                    for (PackageItem packageItem : packageListDTOList1) {
                        // An entry needs a packageId or a waybillCode; one with neither is left
                        // out of every page.
                        if (packageItem != null && (!TextUtils.isEmpty(packageItem.packageId) || !TextUtils.isEmpty(packageItem.waybillCode)) && (fromHome || packageItem.isChecked())) {
                            JSONArray waybillPhotoArray = new JSONArray();
                            // Missing or failed uploads yield an empty waybill_images array, not a
                            // missing key.
                            if (!TextUtils.isEmpty(packageItem.uploadUrl) && !TextUtils.equals("fail", packageItem.uploadUrl))
                                waybillPhotoArray.put(packageItem.uploadUrl);
                            productInfo = new JSONObject();
                            productInfo.put("package_id", packageItem.packageId);
                            productInfo.put("waybill_code", packageItem.waybillCode);
                            productInfo.put("waybill_images", waybillPhotoArray);
                            productInfo.put("env_images", envImages);
                            if (!TextUtils.isEmpty(packageItem.signer)) {
                                productInfo.put("signer", packageItem.signer);
                            }
                            productInfoList.put(productInfo);
                            // 达到pageSize，发出请求
                            if (productInfoList.length() >= pageSize) {
                                // A group larger than pageSize is cut here mid-group: with
                                // pageSize 50, a group of 70 sends 50, and the remaining 20 start
                                // the next page.
                                PLog.i("CommonUtils", "queryBatchSign in: " + productInfoList.length());
                                sendBatchSignRequest(productInfoList, outFlag, position, listener, activity);
                                productInfoList = new JSONArray();
                            }
                        }
                    }
                }
            }
            // 遍历完毕，还有没发送的productInfoList，发出请求
            if (productInfoList.length() > 0) {
                // Sends the last partial page, if any, after all groups are walked.
                PLog.i("CommonUtils", "queryBatchSign all: " + productInfoList.length());
                sendBatchSignRequest(productInfoList, outFlag, position, listener, activity);
            }
        } catch (Exception ex) {
            PLog.e("CommonUtils", NullSafeOps.safeExceptionMessage(ex));
        }
    }

    // 发起签收请求并更新列表
    private static void sendBatchSignRequest(JSONArray productInfoList, int outFlag, int position, BatchSignListener listener, Activity activity) {
        // The store's map is read once and edited in place by the response handler below; every
        // page's response edits this same map.
        Map<String, List<PackageItem>> outPackageMap = BatchSignStore.getInstance().getPackageMap();
        final HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "package_params", productInfoList);
        NullSafeOps.safeMapPut(params, "out_flag", outFlag);
        ((BaseStationActivity) activity).showMessageWithFlag("加载中", true, LoadingStyle.MESSAGE.label);
        RequestUtil.postJsonMap("/api/orion/op/cabinet/out/batch/v2", null, params, new JsonCallback<BatchSignEntity>() {

            @Override
            public void onFailure(int code, String reason) {
                // On failure the store is not touched and the listener is not called; with the
                // switch on, a non-empty reason is toasted.
                super.onFailure(code, reason);
                ((BaseStationActivity) activity).hideMask();
                if (AbTest.isTrue("fix_toast_loss_50200", true)) {
                    if (!TextUtils.isEmpty(reason)) {
                        ToastUtil.showWithContext(activity, reason);
                    }
                }
            }

            @Override
            public void onSuccess(int httpCode, BatchSignEntity response) {
                handleBatchSignResult(httpCode, (BatchSignEntity) response);
            }

            public void handleBatchSignResult(int code, BatchSignEntity response) {
                super.onSuccess(code, response);
                ((BaseStationActivity) activity).hideMask();
                // Counting runs before the null check below, so a null response is still reported,
                // with both counts at zero.
                if (AbTest.isTrue("ab_monitor_add_5080", true)) {
                    long success = 0, fail = 0;
                    if (response != null && response.result != null) {
                        Iterator<BatchSignEntity.BatchInfo> infoIterator = NullSafeOps.safeListIterator(response.result);
                        while (infoIterator.hasNext()) {
                            BatchSignEntity.BatchInfo info = infoIterator.next();
                            if (info != null) {
                                if (info.scanOutSuccess) {
                                    success++;
                                } else {
                                    fail++;
                                }
                            }
                        }
                    }
                    // productInfoList is the array this request sent, and it stays unchanged
                    // because the caller moves on to a new array.
                    BatchPopReporter.reportSend(productInfoList, response, success, fail);
                }

                if (response == null) {
                    return;
                }
                GlobalToastUtils.show(response, (FragmentActivity) activity);
                boolean abFixDiffEntity = AbTest.isTrue("ab_fix_send_entity_diff_50600", true);
                boolean abFixPakMatch = AbTest.isTrue("ab_fix_pak_match_50600", true);
                PLog.i("CommonUtils", "abFixDiffEntity: " + abFixDiffEntity + ", abFixPakMatch: " + abFixPakMatch);
                List<BatchSignEntity.BatchInfo> batchInfoList = response.result;
                // The store and listener are touched only when the response is successful and
                // carries a result list.
                if (batchInfoList != null && response.success) {
                    Set<String> failKeys = new HashSet<>();
                    Iterator<BatchSignEntity.BatchInfo> batchInfoIterator = NullSafeOps.safeListIterator(batchInfoList);
                    while (batchInfoIterator.hasNext()) {
                        BatchSignEntity.BatchInfo batchInfo = batchInfoIterator.next();
                        if (batchInfo == null) {
                            continue;
                        }
                        boolean isInnerBreak = false;
                        // Each BatchInfo is applied to the first matching item across all groups,
                        // and then both loops stop, so one result changes at most one item.
                        for (Map.Entry<String, List<PackageItem>> entry : outPackageMap.entrySet()) {
                            if (entry == null || entry.getValue() == null) {
                                continue;
                            }
                            Iterator<PackageItem> itemIterator = NullSafeOps.safeListIterator(entry.getValue());
                            while (itemIterator.hasNext()) {
                                PackageItem packageItem = itemIterator.next();
                                // Environment photos are skipped when the pak-match switch is on.
                                // Null items fall through to the null handling below.
                                if (abFixPakMatch && packageItem != null && packageItem.env)
                                    continue;
                                // With abFixDiffEntity on, offline items match on waybillCode and
                                // online items on packageId, and an empty code never matches. With
                                // it off, two null codes count as equal under TextUtils.equals,
                                // and a null item never matches.
                                boolean match = false;
                                if (abFixDiffEntity) {
                                    if (packageItem == null) {
                                        continue;
                                    }
                                    boolean offlineMatchPak = packageItem.offline && TextUtils.equals(packageItem.waybillCode, batchInfo.waybillCode) && !TextUtils.isEmpty(packageItem.waybillCode);
                                    boolean onlineMatchPak = !packageItem.offline && TextUtils.equals(packageItem.packageId, batchInfo.packageId) && !TextUtils.isEmpty(packageItem.packageId);
                                    match = offlineMatchPak || onlineMatchPak;
                                } else {
                                    match = packageItem != null && ((packageItem.offline && TextUtils.equals(packageItem.waybillCode, batchInfo.waybillCode)) || (!packageItem.offline && TextUtils.equals(packageItem.packageId, batchInfo.packageId)));
                                }
                                if (match) {
                                    PLog.i("CommonUtils", "isOffline: " + packageItem.offline + ", waybillCode: " + packageItem.waybillCode + ", scanOutSuccess: " + batchInfo.scanOutSuccess);
                                    // A signed item leaves its group and its saved file is
                                    // deleted. The loop breaks right after the removal, so that
                                    // list's iterator is not advanced again.
                                    if (batchInfo.scanOutSuccess) {
                                        entry.getValue().remove(packageItem);
                                        ImageUtils.deleteFileAsync(packageItem.savePath);
                                    } else {
                                        // A failed item stays in its group with the reason and
                                        // intercept fields set, and its group key is recorded for
                                        // the renaming below.
                                        packageItem.signFailReason = batchInfo.display;
                                        packageItem.signFailed = true;
                                        packageItem.intercepted = batchInfo.interceptFlag;
                                        packageItem.interceptTypeDesc = batchInfo.interceptTypeDesc;
                                        failKeys.add(entry.getKey());
                                    }
                                    isInnerBreak = true;
                                    break;
                                }
                            }
                            if (isInnerBreak) {
                                break;
                            }
                        }
                    }
                    // A group is dropped when it has no non-null non-env entry left, an empty list
                    // included; for example, a group reduced to its env photo after its waybill
                    // items were signed.
                    List<String> depKey = new ArrayList<>();
                    for (Map.Entry<String, List<PackageItem>> tmpEntry : outPackageMap.entrySet()) {
                        if (tmpEntry != null && tmpEntry.getValue() != null) {
                            boolean isAllEnvImg = true;
                            Iterator<PackageItem> itemIterator = NullSafeOps.safeListIterator(tmpEntry.getValue());
                            while (itemIterator.hasNext()) {
                                PackageItem packageItem = itemIterator.next();
                                if (packageItem == null || packageItem.env) {
                                    continue;
                                }
                                isAllEnvImg = false;
                                break;
                            }
                            if (isAllEnvImg) {
                                depKey.add(tmpEntry.getKey());
                            }
                        }
                    }
                    // Files are deleted in a first pass while the groups are still in the map, and
                    // the groups are removed in a second pass.
                    Iterator<String> iterator = NullSafeOps.safeListIterator(depKey);
                    while (iterator.hasNext()) {
                        List<PackageItem> items = NullSafeOps.safeMapGet(outPackageMap, iterator.next());
                        if (items != null) {
                            Iterator<PackageItem> itemIterator = NullSafeOps.safeListIterator(items);
                            while (itemIterator.hasNext()) {
                                PackageItem packageItem = itemIterator.next();
                                if (packageItem != null)
                                    ImageUtils.deleteFileAsync(packageItem.savePath);
                            }
                        }
                    }
                    iterator = NullSafeOps.safeListIterator(depKey);
                    while (iterator.hasNext()) {
                        outPackageMap.remove(iterator.next());
                    }
                    // Each failed group is taken out and put back under newKey. A key that splits
                    // on "_" into exactly two parts becomes first part + "_true" when position is
                    // 0 (e.g. "A_false" becomes "A_true"), and stays the same otherwise. Any other
                    // key shape leaves newKey null.
                    for (String key : failKeys) {
                        List<PackageItem> value = outPackageMap.remove(key);
                        String newKey = null;
                        if (!TextUtils.isEmpty(key)) {
                            String[] split = NullSafeOps.safeStringSplit(key, "_");
                            if (split != null && split.length == 2) {
                                newKey = position == 0 ? split[0] + "_true" : key;
                            }
                            PLog.i("CommonUtils", "handle fail key: oldKey: " + key + ", newKey: " + newKey);
                            // With the switch on, every entry of a failed group is unchecked.
                            if (AbTest.isTrue("ab_reset_select_data_50200", true)) {
                                if (value != null) {
                                    Iterator<PackageItem> itemIterator = NullSafeOps.safeListIterator(value);
                                    while (itemIterator.hasNext()) {
                                        PackageItem packageItem = itemIterator.next();
                                        if (packageItem != null)
                                            packageItem.setChecked(false);
                                    }
                                }
                            }
                        }

                        NullSafeOps.safeMapPut(outPackageMap, newKey, value);
                    }
                    // Persisted once, after all edits for this response.
                    BatchSignStore.getInstance().saveAllPackages();
                    if (listener != null) {
                        // The count is of distinct failed group keys, not items: 3 failed items
                        // spread over 2 groups give 2.
                        listener.onSignResult(position, failKeys.size());
                    }
                }
            }
        });
    }

    /**
     * Called once for each page whose sign response succeeds, after the store has been updated and
     * saved.
     */
    public interface BatchSignListener {

        void onSignResult(int position, int failPackageItemCnt);
    }
}
