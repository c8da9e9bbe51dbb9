/*
 * Shows a TemporaryMobileDialog for entering a temporary mobile number, with either a fixed title
 * and default number or the title and suggested number from a prepare result. Confirming checks
 * that the input is non-empty, then saves it through one of two JSON endpoints chosen by
 * isTemporaryInCrash. After a successful save, the dialog closes with dismiss notification turned
 * off and the callback receives the number. Skipping or dismissing passes null, while a failed
 * save only toasts and leaves the dialog open for another try.
 */
package com.valdanor.station.push_repo.helper;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.CommonBoolEntity;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.push_repo.dialog.TemporaryMobileDialog;
import com.valdanor.station.push_repo.entity.PrepareResponse;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 临时手机号弹窗管理者.
 */
public class TemporaryMobileDialogManager {

    /**
     * 展示临时手机号.
     *
     * @param activity           上下文
     * @param callback           临时手机号的回调
     * @param isTemporaryInCrash 决定保存临时手机号时使用的接口.
     */
    public static void showTemporaryMobileDialog(FragmentActivity activity, boolean isTemporaryInCrash, ResultCallback<String> callback) {
        TemporaryMobileDialog dialog = new TemporaryMobileDialog();
        dialog.setTitleAndMessage("可创建临时号直接入库", "");
        dialog.setDefaultMobile("00000000000");
        // Both the primary action and dismissal deliver null, so a null result means no number was
        // saved. The secondary action starts the save.
        dialog.setPrimaryCallback(() -> skipDefault(callback));
        dialog.setDismissCallback(() -> cancelDefault(callback));
        dialog.setSecondaryCallback(() -> confirmSave(dialog, isTemporaryInCrash, callback));

        // Each call creates a new dialog and shows it with a null tag through the activity's
        // support fragment manager.
        dialog.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * 使用预处理结果中的标题和建议号码展示临时手机号弹窗.
     */
    public static void showPreparedTemporaryMobileDialog(FragmentActivity activity, PrepareResponse.PrepareResult result, boolean isTemporaryInCrash, ResultCallback<String> callback) {
        TemporaryMobileDialog dialog = new TemporaryMobileDialog();
        // Title and suggested number are read from result without a check, so result must be
        // non-null.
        dialog.setTitleAndMessage(result.tempMobileWindowTitle, "");
        dialog.setDefaultMobile(result.adviceTempMobile);
        dialog.setPrimaryCallback(() -> skipPrepared(callback));
        dialog.setDismissCallback(() -> cancelPrepared(callback));
        dialog.setSecondaryCallback(() -> confirmPreparedSave(dialog, isTemporaryInCrash, callback));

        dialog.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * 保存临时手机号.
     *
     * @param isTemporaryInCrash 根据这个判断使用哪个方式设置.
     * @param mobile             手机号
     * @param callback           保存成功之后的回调
     */
    private static void saveTemporaryMobile(boolean isTemporaryInCrash, String mobile, TemporaryMobileDialog dialog, ResultCallback<String> callback) {
        Map<String, Object> map = new HashMap<>();
        // Crash branch: the flat keys crash_mobile_status, temporary_mobile and
        // temporary_mobile_status are posted to the basic settings update endpoint.
        if (isTemporaryInCrash) {
            NullSafeOps.safeMapPut(map, "crash_mobile_status", 1);
            NullSafeOps.safeMapPut(map, "temporary_mobile", mobile);
            NullSafeOps.safeMapPut(map, "temporary_mobile_status", 1);

            Map<String, Object> ext = null;
            RequestUtil.postJsonMap("/api/orion/basic/setting/update", ext, map, new JsonCallback<CommonBoolEntity>() {
                @Override
                public void onFailure(int code, String errorMsg) {
                    // A transport failure is logged and, if it has a message, toasted. The dialog
                    // stays open and the callback is not called, so the user can retry.
                    Logger.i("TemporaryMobileDialogManager", "onFailure code: " + code + " errorMsg: " + errorMsg);
                    if (!TextUtils.isEmpty(errorMsg)) {
                        ToastUtil.showTextCentered(errorMsg);
                    }
                }

                @Override
                public void onSuccess(int code, CommonBoolEntity entity) {
                    handleResult(code, entity);
                }

                /**
                 * 处理保存结果.
                 */
                public void handleResult(int code, CommonBoolEntity entity) {
                    super.onSuccess(code, entity);
                    if (entity == null) {
                        return;
                    }

                    // Both the envelope success flag and the boolean result must be true; either
                    // one false keeps the dialog open.
                    if (!entity.success || !entity.result) {
                        if (!TextUtils.isEmpty(entity.errorMsg)) {
                            ToastUtil.showTextCentered(entity.errorMsg);
                        }
                        return;
                    }

                    // 关闭弹窗并提示
                    dialog.setShouldNotifyOnDismiss(false);
                    dialog.dismiss();
                    ToastUtil.showTextCentered("保存成功");
                    if (callback != null) {
                        callback.accept(mobile);
                    }
                }
            });
        } else {
            // Other branch: selected_setting, temp_mobile and crash_mobile are nested in
            // temp_mobile_in_cabinet_dto and posted to the codelivery temp-mobile save endpoint.
            Map<String, Object> temp_mobile_in_cabinet_dto = new HashMap<>(4);
            NullSafeOps.safeMapPut(temp_mobile_in_cabinet_dto, "selected_setting", 20);
            NullSafeOps.safeMapPut(temp_mobile_in_cabinet_dto, "temp_mobile", mobile);
            NullSafeOps.safeMapPut(temp_mobile_in_cabinet_dto, "crash_mobile", 1);
            NullSafeOps.safeMapPut(map, "temp_mobile_in_cabinet_dto", temp_mobile_in_cabinet_dto);

            Map<String, Object> ext = null;
            RequestUtil.postJsonMap("/logistics/codelivery/setting/temp_mobile_in_cabinet/save", ext, map, new JsonCallback<StationBaseHttpEntity>() {
                @Override
                public void onFailure(int code, String errorMsg) {
                    Logger.i("TemporaryMobileDialogManager", "onFailure code: " + code + " errorMsg: " + errorMsg);
                    if (!TextUtils.isEmpty(errorMsg)) {
                        ToastUtil.showTextCentered(errorMsg);
                    }
                }

                @Override
                public void onSuccess(int code, StationBaseHttpEntity entity) {
                    handleResult(code, entity);
                }

                /**
                 * 处理保存结果.
                 */
                public void handleResult(int code, StationBaseHttpEntity entity) {
                    super.onSuccess(code, entity);
                    if (entity == null) {
                        return;
                    }
                    // This response has only the envelope flag, so success alone decides the save.
                    if (!entity.success) {
                        if (!TextUtils.isEmpty(entity.errorMsg)) {
                            ToastUtil.showTextCentered(entity.errorMsg);
                        }
                        return;
                    }

                    dialog.setShouldNotifyOnDismiss(false);
                    dialog.dismiss();
                    ToastUtil.showTextCentered("保存成功");

                    if (callback != null) {
                        callback.accept(mobile);
                    }
                }
            });
        }

    }

    /**
     * Prepared-dialog confirm with a raw ResultCallback. Empty or null input toasts a prompt and
     * keeps the dialog open; otherwise the current text is saved.
     */
    private static void confirmPreparedSave(TemporaryMobileDialog dialog, boolean isTemporaryInCrash, ResultCallback callback) {
        if (TextUtils.isEmpty(dialog.getCurrentMobile())) {
            ToastUtil.showTextCentered("输入手机号不能为空");
            return;
        }

        saveTemporaryMobile(isTemporaryInCrash, dialog.getCurrentMobile(), dialog, callback);
    }

    private static void cancelPrepared(ResultCallback callback) {
        // The callback is used without a null check here, unlike the save path, so it must be
        // non-null.
        callback.accept(null);
    }

    /**
     * 跳过保存，回调空值.
     */
    private static void skipPrepared(ResultCallback callback) {
        callback.accept(null);
    }

    private static void confirmSave(TemporaryMobileDialog dialog, boolean isTemporaryInCrash, ResultCallback<String> callback) {
        // Same empty-input check as the prepared dialog before saving the typed number.
        if (TextUtils.isEmpty(dialog.getCurrentMobile())) {
            ToastUtil.showTextCentered("输入手机号不能为空");
            return;
        }
        saveTemporaryMobile(isTemporaryInCrash, dialog.getCurrentMobile(), dialog, callback);
    }

    private static void cancelDefault(ResultCallback<String> callback) {
        // Dismissal reports null; the callback must be non-null.
        callback.accept(null);
    }

    /**
     * 跳过保存的逻辑
     */
    private static void skipDefault(ResultCallback<String> callback) {
        // Skipping reports null without saving; the callback must be non-null.
        callback.accept(null);
    }
}
