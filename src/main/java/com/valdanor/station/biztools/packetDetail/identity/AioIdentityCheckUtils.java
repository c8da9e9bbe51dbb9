/*
 * Posts the mobile-record request and, on a reply, either opens a MobileRecordDialog bound to the
 * packet's identifiers or shows a toast explaining why it can't. The optional resultCallback hears
 * that the request ended on both success and failure. On success it is called before any dialog or
 * toast appears; on failure the toast comes first. The activity must still be usable when the
 * reply arrives, because its fragment manager and toasts are used at that point.
 */
package com.valdanor.station.biztools.packetDetail.identity;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.biztools.packetDetail.MobileRecordDialog;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.Detail.DetailEntity;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

/**
 * Requests the mobile record and shows it in a {@link MobileRecordDialog}.
 */
public class AioIdentityCheckUtils {

    public static void requestAndShowMobileRecord(String boxIdentifier, String packetId, DetailEntity.ResultDTO.LogsDTO log, int subUserInfoIdentifyNumber,
                                                  HashMap<String, Object> mobileParams, String mobileRecord, FragmentActivity activity, ResultCallback resultCallback) {
        // The record url and params come from the caller, and the anonymous callback carries every
        // caller argument into its handlers.
        RequestUtil.postJsonMap(mobileRecord, null, mobileParams, new JsonCallback<MobileRecordResponse>() {

            // Both notify helpers pass null, so the callback learns only that the request has
            // finished, not its outcome.
            private void notifyError(ResultCallback callback) {
                callback.accept(null);
            }

            private void notifySuccess(ResultCallback callback2) {
                callback2.accept(null);
            }

            @Override
            public void onSuccess(int code, MobileRecordResponse data) {
                handleMobileRecord(code, data);
            }

            public void handleMobileRecord(int code, MobileRecordResponse response) {
                super.onSuccess(code, response);
                // Runs before the response is examined, so the callback fires even when the
                // response or its result is null.
                ConsumerUtil.acceptIfNonNull(resultCallback, (callback4) -> {
                    notifySuccess(callback4);
                });
                // A null response shows nothing. A response without a result shows a toast with
                // its error message. A result with an empty mobile shows a no-number notice.
                if (response != null) {
                    MobileRecordResponse.MobileRecordEntity result = response.getResult();
                    if (result != null) {
                        PLog.i("AioIdentityCheckUtils", "requestMobileRecord mobile:" + result.mobile);
                        if (!TextUtils.isEmpty(result.mobile)) {
                            MobileRecordDialog mobileRecordDialog = new MobileRecordDialog();
                            mobileRecordDialog.bindRecord(boxIdentifier, packetId, log, subUserInfoIdentifyNumber, result);
                            mobileRecordDialog.show(activity.getSupportFragmentManager(), null);
                        } else {
                            ToastUtil.showInActivity(activity, "无手机号信息");
                            PLog.i("AioIdentityCheckUtils", "no record data");
                        }
                    } else {
                        ToastUtil.showInActivity(activity, response.errorMsg);
                    }
                }
            }

            @Override
            public void onFailure(int code, String desc) {
                super.onFailure(code, desc);
                ToastUtil.showInActivity(activity, desc);
                ConsumerUtil.acceptIfNonNull(resultCallback, (callback) -> {
                    notifyError(callback);
                });
            }
        });
    }
}
