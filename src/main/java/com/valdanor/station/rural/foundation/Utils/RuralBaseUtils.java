/*
 * Static helpers for the rural package-management pages. They open the scan page, print package
 * codes, dial a phone number, show a choice dialog, and send sign, in-cabinet, fail,
 * sign-on-behalf and SMS actions to the server. Each network action shows a mask through the
 * handler or mask control it is given, posts a JSON map with RequestUtil, and in the callback
 * hides the mask. It then shows a toast and reports through ResultCallback and, where one is
 * passed, UpdateCallback. sign and inCabinet call themselves again with extra parameters when the
 * user taps certain toast buttons. The static constantDicts list is read by showChooseDialog but
 * never written in this class.
 */
package com.valdanor.station.rural.foundation.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.support.SafeValue;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.router.Router;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.biztools.utils.StringListHolder;
import com.valdanor.station.biztools.utils.print.printer.PrinterChannel;
import com.valdanor.station.biztools.utils.print.printer.PrinterSocketManager;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.PhoneUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.printer.task.PrinterTaskQueue;
import com.valdanor.station.rural.foundation.MaskControl;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;
import com.valdanor.station.rural.foundation.Dialog.RuralPacketManagementDialog;
import com.valdanor.station.rural.foundation.Filter.RuralFilterEntity;
import com.valdanor.station.rural.foundation.Filter.RuralFilterStringEntity;
import com.valdanor.station.rural.foundation.entity.InterceptEntity;
import com.valdanor.station.rural.foundation.entity.LinkUrlEntity;
import com.valdanor.station.rural.foundation.label.ResultCallback;
import com.valdanor.station.rural.foundation.label.PageButton.RuralPageButtonHandler;
import com.valdanor.station.report.BatchPopReporter;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RuralBaseUtils {

    /**
     * Shared and mutable dictionary list that showChooseDialog searches by dictType. It starts
     * empty, so until entries are added elsewhere every choose dialog opens with no items.
     */
    public static List<RuralFilterEntity.FilterDictResult.ConstantDict> constantDicts = new ArrayList<>();

    /**
     * Lets a page react to the end of an action. onFinished reports success, and its flag is true
     * only when sign gets a toast of type "10" or "20". onCancel reports a failed sign, and
     * onDismiss fires when the toast button or toast handling ends. The default bodies let callers
     * implement only onFinished.
     */
    public interface UpdateCallback {
        void onFinished(boolean adjust);

        default void onCancel() {
        }

        default void onDismiss() {
        }
    }

    /**
     * Opens the scan page with request code 1111, so the calling activity's result handler
     * receives the scanned value under that code, and the scene is passed in the bundle. If camera
     * permission is missing, location and camera are requested together before anything opens.
     */
    public static void openScanPage(final FragmentActivity activity, int scene) {
        if (!PermissionUtils.hasCameraPermission()) {
            PermissionUtils.requestLocationAndCamera(new PermissionManager.CallBack() {
                @Override
                public void onSuccessCallBack() {
                    PLog.i("RuralBaseUtils", "request permission success");

                    // The PDA check is made only on this grant path, so on a PDA the scan page
                    // does not open after a fresh grant. The branch where permission is already
                    // held opens the page without this check.
                    if (!AppInfo.isPda()) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("scene", scene);
                        Router.build("rural_scan_page").with(bundle).requestCode(1111).go(activity);
                    }
                }

                @Override
                public void onFailedCallBack() {
                    PLog.i("RuralBaseUtils", "request permission fail");
                    // A denied permission only shows a toast; no page is opened and the caller is
                    // not told.
                    ToastUtil.showForActivity(activity, "开启相机权限才能正确使用扫码功能");
                }
            });
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("scene", scene);
            Router.build("rural_scan_page").with(bundle).requestCode(1111).go(activity);
        }
    }

    /**
     * 打印包裹码
     */
    public static void printPackageCodes(List<String> list, String printerName, final RuralPageButtonHandler handler) {
        Logger.i("RuralBaseUtils", "start print, lsit ==" + list);

        // A null or empty list returns before the mask is shown or any request is made, so the
        // handler sees neither showMask nor hideMask.
        if (list == null || NullSafeOps.safeListSize(list) == 0) {
            return;
        }

        Map<String, Object> map = new HashMap<>();
        JSONObject packageObj;
        List<JSONObject> packageList = new ArrayList<>();

        // Each code becomes its own object keyed site_order_sn. For example, ["A1","B2"] gives
        // [{"site_order_sn":"A1"},{"site_order_sn":"B2"}]. If put throws, the loop stops and the
        // request still goes out with the objects built so far.
        try {
            Iterator iterator = NullSafeOps.safeIterator(list);
            while (iterator.hasNext()) {
                String s = (String) iterator.next();
                packageObj = new JSONObject();
                packageObj.put("site_order_sn", s);
                packageList.add(packageObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NullSafeOps.safeMapPut(map, "package_manage_item_list", packageList);
        NullSafeOps.safeMapPut(map, "printer_name", printerName);
        // The mask is shown just before the request, and both onFailure and onSuccess hide it
        // first, so it never stays up after a reply.
        if (handler != null) {
            handler.showMask();
        }

        RequestUtil.postJsonMap("/logistics/codelivery/package_manage/print", "", map, new JsonCallback<PrintCodeEntity>() {
            @Override

            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);

                if (handler != null) {
                    handler.hideMask();
                }

                ToastUtil.showTextCentered(errorMessage);
            }

            @Override
            public void onSuccess(int rawCode, PrintCodeEntity printCodeEntity) {
                super.onSuccess(rawCode, printCodeEntity);
                if (handler != null) {
                    handler.hideMask();
                }

                // A null entity returns without any toast. A reply with success false shows the
                // server's errorMsg and prints nothing.
                if (printCodeEntity == null) {
                    return;
                }

                if (!printCodeEntity.success) {
                    ToastUtil.showTextCentered(printCodeEntity.errorMsg);
                    return;
                }

                PrintCodeEntity.PrintDataList data = printCodeEntity.result;
                if (data == null) {
                    return;
                }
                Logger.i("RuralBaseUtils", "fetch print code success");

                // Each non-null print entry is posted to the shared PrinterTaskQueue as a separate
                // task, so one order's data is written per task. Null entries are skipped without
                // stopping the loop.
                Iterator iterator = NullSafeOps.safeIterator(data.dataList);
                while (iterator.hasNext()) {
                    PrintCodeEntity.PrintOrderData printOrderData = (PrintCodeEntity.PrintOrderData) iterator.next();
                    if (printOrderData == null) {
                        continue;
                    }

                    PrinterTaskQueue.getInstance().post(() -> printContent(printOrderData));
                }
            }

            private void printContent(PrintCodeEntity.PrintOrderData printOrderData) {
                PLog.i("RuralBaseUtils", "printer content:" + printOrderData.printData);
                // The channel is built on whatever socket the PrinterSocketManager singleton holds
                // when the task runs, and the order's printData string is written as hex.
                PrinterChannel.create(PrinterSocketManager.getInstance().getSocket()).writeHex(printOrderData.printData);
            }
        });
    }


    public static void dialPhone(Context context, String phone) {
        // The toast calls here and below cast the context to Activity, so callers must pass an
        // Activity. A missing number shows a toast and dials nothing.
        if (context == null || TextUtils.isEmpty(phone)) {
            ToastUtil.showInActivity((Activity) context, "暂无手机号,无法拨打电话");
            return;
        }
        try {
            // On devices where PhoneUtil reports no phone capability, only a toast is shown.
            if (PhoneUtil.isPhone()) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call, so no call permission is involved. Any exception from building or sending
                // the intent is caught and printed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                IntentSender.startActivitySafe(context, intent);
            } else {
                ToastUtil.showInActivity((Activity) context, "请使用手机版app拨打电话");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void showChooseDialog(String filterKey,
                                        RuralPacketManagementDialog.OnConfirmListener onConfirmListener,
                                        String currentText,
                                        FragmentManager fragmentManager,
                                        String title) {
        List<RuralFilterStringEntity> items = new ArrayList<>();
        // Finds the first dictionary whose dictType equals filterKey and whose info list is
        // non-null, and copies its items. A matching entry with a null list is skipped and the
        // search goes on. With no match, the dialog is still shown with an empty list.
        Iterator iterator = NullSafeOps.safeIterator(constantDicts);
        while (iterator.hasNext()) {
            RuralFilterEntity.FilterDictResult.ConstantDict item = (RuralFilterEntity.FilterDictResult.ConstantDict) iterator.next();
            if (!TextUtils.equals(item.dictType, filterKey)) {
                continue;
            }
            List<RuralFilterStringEntity> constantDictList = item.constantDictInfoList;
            if (constantDictList != null) {
                items.addAll(constantDictList);
                break;
            }
        }
        Logger.i("RuralBaseUtils", "ChooseDialogShow");
        RuralPacketManagementDialog dialog = new RuralPacketManagementDialog();
        dialog.setData(filterKey, items, onConfirmListener, currentText, title);
        // The dialog is added with an empty tag, so nothing can look it up later by tag.
        dialog.show(fragmentManager, "");
    }

    /**
     * Posts a sign request. On a reply it hides the mask, reports metrics, shows the server toast
     * with button handling, and then right away calls the callbacks without waiting for a tap. A
     * null entity or a missing top activity returns before any callback runs. A network failure
     * hides the mask, toasts the message and calls onCancel, but resultCallback is not called.
     */
    public static void sign(final Map<String, Object> params, final ResultCallback resultCallback, final UpdateCallback updateCallback, final MaskControl maskControl) {
        if (maskControl != null) {
            maskControl.showMask();
        }

        RequestUtil.postJsonMap("/logistics/codelivery/package_manage/sign", "", params, new JsonCallback<InterceptEntity>() {
            @Override
            public void onSuccess(int rawCode, InterceptEntity interceptEntity) {
                super.onSuccess(rawCode, interceptEntity);
                if (maskControl != null) {
                    maskControl.hideMask();
                }

                if (interceptEntity == null) {
                    return;
                }

                // The top activity is cast to FragmentActivity, so a sign must finish while a
                // FragmentActivity or nothing is on top of the page stack.
                FragmentActivity activity = (FragmentActivity) PageStackManager.getInstance().getTopActivity();

                if (activity == null) return;

                if (AbTest.isTrue("ab_monitor_add_5090", true)) {
                    // packageNums is the number of intercepted packages sent to the reporter. It
                    // stays 0 when result or its interceptList is missing.
                    long packageNums = 0;
                    if (interceptEntity.result != null && interceptEntity.result.interceptList != null) {
                        packageNums = NullSafeOps.safeListSize(interceptEntity.result.interceptList);
                    }
                    BatchPopReporter.reportRuralPackSign(params, interceptEntity, packageNums);
                }

                // Button event 1 routes to the button's schema, event 1001 repeats the sign with
                // confirm set, and any other type does nothing. The final consumer, which receives
                // the toast itself, also forwards to onDismiss.
                GlobalToastUtils.showWithAllCallbacks(interceptEntity, activity, new ValueConsumer<SuccessToast.Button>() {
                            @Override
                            public void accept(SuccessToast.Button button) {
                                if (button == null) return;
                                boolean needDismiss = true;
                                switch (button.event_type) {
                                    case 1:
                                        RouteNavigator.getInstance().navigateByUrl(PageStackManager.getInstance().getTopActivity(), button.schema);
                                        break;
                                    case 1001:
                                        // re-sign the returned packages with confirmation
                                        needDismiss = false;
                                        try {
                                            // A copy is edited, so the original params stay
                                            // unchanged for any later tap on the same toast.
                                            Map<String, Object> cloneMap = new HashMap<>(params);
                                            cloneMap.put("confirm", true);
                                            // The key is removed first so that, when result or its
                                            // list is null, the re-sign is sent without any item list
                                            // instead of with the full original list.
                                            cloneMap.remove("package_manage_item_list");

                                            List packageManageItemList = null;
                                            // The original item list is used only if params holds
                                            // it as a List. Any other value, or none, leaves it
                                            // null, and the retry then carries an empty item list
                                            // whenever interceptList is present.
                                            if (NullSafeOps.safeMapGet(params, "package_manage_item_list") instanceof List<?>) {
                                                packageManageItemList = (List<?>) NullSafeOps.safeMapGet(params, "package_manage_item_list");
                                            }

                                            if (interceptEntity.result != null && interceptEntity.result.interceptList != null) {
                                                List<JSONObject> itemList = new ArrayList<>();

                                                // For each intercepted item, the first original
                                                // entry whose site_order_sn matches is kept, so the
                                                // new list follows the intercept order. For example,
                                                // original [A,B,C] with intercepts [C,A] gives
                                                // [C,A]. Intercepts with no match are dropped, and
                                                // entries that are not JSONObjects never match.
                                                for (InterceptEntity.InterceptItem item : interceptEntity.result.interceptList) {
                                                    if (packageManageItemList != null) {
                                                        for (int i = 0; i < packageManageItemList.size(); i++) {
                                                            Object obj = packageManageItemList.get(i);
                                                            if (obj instanceof JSONObject &&
                                                                    TextUtils.equals(((JSONObject) obj).optString("site_order_sn"), item.siteOrderSn)) {
                                                                itemList.add((JSONObject) obj);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                cloneMap.put("package_manage_item_list", itemList);
                                            }
                                            PLog.i("RuralBaseUtils", "case 1001 clicked, re sign");
                                            // The same callbacks and mask control are reused, so
                                            // each server round that again offers a 1001 button
                                            // can lead to another confirmed sign.
                                            RuralBaseUtils.sign(cloneMap, resultCallback, updateCallback, maskControl);
                                        } catch (Exception e) {
                                            // A failure while building the retry is only logged.
                                            // No request is sent, and onDismiss is not called for
                                            // this tap because needDismiss is already false.
                                            PLog.i("RuralBaseUtils", Log.getStackTraceString(e));
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                if (updateCallback != null && needDismiss) {
                                    updateCallback.onDismiss();
                                }
                            }
                        }, null,
                        new ValueConsumer<SuccessToast>() {
                            @Override
                            public void accept(SuccessToast toast) {
                                if (updateCallback != null) {
                                    updateCallback.onDismiss();
                                }
                            }
                        });

                // This branch runs straight after the toast is shown. resultCallback gets 0
                // whether the sign succeeded or not, and only UpdateCallback tells the two cases
                // apart.
                if (!interceptEntity.success) {
                    if (updateCallback != null) {
                        updateCallback.onCancel();
                    }

                    if (resultCallback != null) {
                        resultCallback.onResult(0);
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onResult(0);
                    }

                    if (updateCallback != null) {
                        boolean shouldHandleBottomSheet = false;
                        if (interceptEntity.toast != null && interceptEntity.toast.type != null) {
                            // The adjust flag is true only for toast type "10" or "20". For
                            // example, "30" or a null toast or type gives false.
                            shouldHandleBottomSheet = Arrays.asList("10", "20").contains(interceptEntity.toast.type);
                        }

                        updateCallback.onFinished(shouldHandleBottomSheet);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);

                if (maskControl != null) {
                    maskControl.hideMask();
                }

                ToastUtil.showTextCentered(errorMessage);

                if (updateCallback != null) {
                    updateCallback.onCancel();
                }
            }
        });
    }

    /**
     * Posts an in-cabinet request and shows the server toast. Unlike sign, a button tap changes
     * the caller's params map in place before calling itself again, so those keys stay in the map
     * afterwards. No UpdateCallback is involved, and a network failure only hides the mask and
     * shows the message.
     */
    public static void inCabinet(final Map<String, Object> params, final ResultCallback resultCallback, final RuralPageButtonHandler handler) {
        if (handler != null) {
            handler.showMask();
        }

        RequestUtil.postJsonMap("/logistics/codelivery/package_manage/in_cabinet", "", params, new JsonCallback<InCabinetResponse>() {
            @Override
            public void onSuccess(int rawCode, InCabinetResponse inCabinetResponse) {
                super.onSuccess(rawCode, inCabinetResponse);
                if (handler != null) {
                    handler.hideMask();
                }

                if (inCabinetResponse == null) {
                    return;
                }

                FragmentActivity activity = (FragmentActivity) PageStackManager.getInstance().getTopActivity();
                // Without a top activity no toast is shown and resultCallback is not called.
                if (activity == null) return;
                GlobalToastUtils.showWithCallback(inCabinetResponse, activity, new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        // Event 2002 repeats the request with intercept_in_cabinet_type "1" and
                        // the returned unique_id, which may be null. Event 2001 repeats it with
                        // type "2" only when a non-empty unique_id came back, and does nothing
                        // otherwise.
                        if (button.event_type == 2002) {
                            NullSafeOps.safeMapPut(params, "intercept_in_cabinet_type", "1");
                            NullSafeOps.safeMapPut(params, "unique_id", inCabinetResponse.result != null ? inCabinetResponse.result.unique_id : null);
                            inCabinet(params, resultCallback, handler);
                        } else if (button.event_type == 2001) {
                            String uniqueId = SafeValue.of(inCabinetResponse).map(response -> response.result).map(result -> result.unique_id).orElse("");
                            if (!TextUtils.isEmpty(uniqueId)) {
                                NullSafeOps.safeMapPut(params, "intercept_in_cabinet_type", "2");
                                NullSafeOps.safeMapPut(params, "unique_id", inCabinetResponse.result.unique_id);
                                inCabinet(params, resultCallback, handler);
                            }
                        }
                    }
                });

                // need_block is read through null-safe mapping, so a missing response, toast or
                // flag counts as false. resultCallback then gets 0 only for a successful,
                // non-blocking reply, and a blocking toast leaves the page to the button handlers
                // above.
                boolean needBlocking = UnboxGuard.safeUnbox(SafeValue.of(inCabinetResponse).map(response -> response.toast).map(toast -> toast.need_block).orElse(false));
                if (!needBlocking) {
                    if (inCabinetResponse.success) {
                        if (resultCallback != null) {
                            resultCallback.onResult(0);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
                if (handler != null) {
                    handler.hideMask();
                }

                ToastUtil.showTextCentered(errorMessage);
            }
        });
    }

    /**
     * Posts a fail action. A successful reply shows a fixed confirmation toast, then calls
     * onResult(0) and onFinished(false) in that order. An unsuccessful reply shows errorMsg, and a
     * null reply does nothing after the mask is hidden. Unlike sign, a network failure calls no
     * UpdateCallback method.
     */
    public static void fail(final Map<String, Object> params, final ResultCallback resultCallback, final UpdateCallback updateCallback, final RuralPageButtonHandler handler) {
        if (handler != null) {
            handler.showMask();
        }

        RequestUtil.postJsonMap("/logistics/codelivery/package_manage/fail", "", params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int rawCode, StationBaseHttpEntity rapidItemPostEntity) {
                super.onSuccess(rawCode, rapidItemPostEntity);
                if (handler != null) {
                    handler.hideMask();
                }

                if (rapidItemPostEntity == null) {
                    return;
                }

                if (!rapidItemPostEntity.success) {
                    ToastUtil.showTextCentered(rapidItemPostEntity.errorMsg);
                } else {
                    ToastUtil.showTextCentered("已设置");

                    if (resultCallback != null) {
                        resultCallback.onResult(0);
                    }

                    if (updateCallback != null) {
                        updateCallback.onFinished(false);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
                if (handler != null) {
                    handler.hideMask();
                }
                ToastUtil.showTextCentered(errorMessage);
            }
        });
    }

    /**
     * Follows the same flow as fail against the sign_on_behalf endpoint, with its own success
     * toast. onFinished always gets false here because no toast type is checked.
     */
    public static void signOnBehalf(final Map<String, Object> params, final ResultCallback resultCallback, final UpdateCallback updateCallback, final RuralPageButtonHandler handler) {
        if (handler != null) {
            handler.showMask();
        }

        RequestUtil.postJsonMap("/logistics/codelivery/package_manage/sign_on_behalf", "", params, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int rawCode, StationBaseHttpEntity rapidItemPostEntity) {
                super.onSuccess(rawCode, rapidItemPostEntity);
                if (handler != null) {
                    handler.hideMask();
                }

                if (rapidItemPostEntity == null) {
                    return;
                }

                if (!rapidItemPostEntity.success) {
                    ToastUtil.showTextCentered(rapidItemPostEntity.errorMsg);
                } else {
                    ToastUtil.showTextCentered("代签成功");

                    if (resultCallback != null) {
                        resultCallback.onResult(0);
                    }

                    if (updateCallback != null) {
                        updateCallback.onFinished(false);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
                if (handler != null) {
                    handler.hideMask();
                }

                ToastUtil.showTextCentered(errorMessage);
            }
        });
    }

    public static void sendSms(List<DeliveryOrder> items,
                               final ResultCallback resultCallback,
                               final FragmentActivity activity,
                               String columnName,
                               final RuralPageButtonHandler handler) {
        Map<String, Object> params = new HashMap<>();
        List<String> siteOrderSnList = new ArrayList<>();
        // Each item's siteOrderSn is collected in list order. A null item list gives an empty
        // list, and the request is still sent.
        Iterator iterator = NullSafeOps.safeIterator(items);
        while (iterator.hasNext()) {
            siteOrderSnList.add(((DeliveryOrder) iterator.next()).siteOrderSn);
        }

        NullSafeOps.safeMapPut(params, "site_order_sns", siteOrderSnList);

        NullSafeOps.safeMapPut(params, "column_name", columnName);
        NullSafeOps.safeMapPut(params, "source", "app");

        // The order list is stored in the shared holder before the request is sent, so it is set
        // even when the request fails.
        StringListHolder.getInstance().setItems(siteOrderSnList);

        if (handler != null) {
            handler.showMask();
        }

        RequestUtil.postJsonMap("/logistics/codelivery/sms/send", null, params, new JsonCallback<LinkUrlEntity>() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
                if (handler != null) {
                    handler.hideMask();
                }
                ToastUtil.showInActivity(activity, errorMessage);
            }

            @Override
            public void onSuccess(int rawCode, LinkUrlEntity linkUrlEntity) {
                super.onSuccess(rawCode, linkUrlEntity);
                if (handler != null) {
                    handler.hideMask();
                }
                // A null entity is only logged. The mask is already hidden and resultCallback is
                // not called.
                if (linkUrlEntity == null) {
                    PLog.e("RuralBaseUtils", "send msg error");
                    return;
                }

                GlobalToastUtils.showWithCallback(linkUrlEntity, activity, new ValueConsumer<SuccessToast.Button>() {
                    @Override
                    public void accept(SuccessToast.Button button) {
                        // Only button event 1 acts, by routing the given activity to the button's
                        // schema.
                        if (button == null) return;
                        if (button.event_type == 1) {
                            RouteNavigator.getInstance().navigateByUrl(activity, button.schema);
                        }
                    }
                });

                LinkUrlEntity.LinkUrlResult result = linkUrlEntity.result;

                // With the send-message flag on, a missing or empty link gives onResult(0, "sms")
                // only if the reply succeeded. A link is always opened and reported as onResult(1,
                // "sms"), even on an unsuccessful reply.
                if (AbUtils.isSendMsgEnabled()) {
                    if (result == null || TextUtils.isEmpty(result.linkUrl)) {
                        if (linkUrlEntity.success) {
                            if (resultCallback != null) {
                                resultCallback.onResult(0, "sms");
                            }
                        }
                        return;
                    }

                    RouteNavigator.getInstance().navigateByUrl(activity, result.linkUrl);
                    if (resultCallback != null) {
                        resultCallback.onResult(1, "sms");
                    }
                } else {
                    // With the flag off, a non-null result opens its link if one is present and
                    // never calls back. Only a null result on a successful reply with no toast
                    // reports onResult(0). For example, a success with a toast and no result
                    // produces no callback.
                    if (result != null) {
                        String url = result.linkUrl;
                        if (!TextUtils.isEmpty(url)) {
                            RouteNavigator.getInstance().navigateByUrl(activity, url);
                        }
                    } else if (linkUrlEntity.success && linkUrlEntity.toast == null) {
                        if (resultCallback != null) {
                            resultCallback.onResult(0);
                        }
                    }
                }
            }
        });
    }
}
