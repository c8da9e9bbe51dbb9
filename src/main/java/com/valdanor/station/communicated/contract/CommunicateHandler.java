package com.valdanor.station.communicated.contract;

import android.support.v4.app.FragmentActivity;

import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.communicated.api.CommunicateApi;
import com.valdanor.station.communicated.view.RequestBindTelDialog;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;

/**
 * Steps the screens that contact addressees share.
 */
public class CommunicateHandler {

    /**
     * Contacting an addressee needs a phone bound to the station: asks for it with the request
     * dialog. The callback gets "true" when the user agrees to bind one, "false" when they cancel
     * (nothing when the dialog is dismissed by a tap outside).
     */
    public static void checkBindTel(Consumer<String> callback, FragmentActivity activity) {
        RequestBindTelDialog dialog = new RequestBindTelDialog();
        dialog.setCallback(callback);
        dialog.show(activity.getSupportFragmentManager(), "RequestBindTelDialog");
    }

    /**
     * Asks, then has the server call every addressee still waiting for contact (an empty id list
     * names them all). The callback gets "true" once the call went out.
     */
    public static void requestBatchContact(Consumer<String> callback, FragmentActivity activity) {
        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContent("批量电联", "将对全部待电联的收件人发起智能电联", "确定", "取消");
        dialog.setListener(() -> {
            CommunicateApi.callCommunicated(false, new ArrayList<>(), new JsonCallback<StationBaseHttpEntity>() {
                @Override
                public void onSuccess(int status, StationBaseHttpEntity result) {
                    super.onSuccess(status, result);
                    if (result == null || activity.isFinishing()) {
                        return;
                    }
                    GlobalToastUtils.show(result, activity);
                    if (result.success) {
                        callback.accept("true");
                    }
                }

                @Override
                public void onFailure(int status, String message) {
                    super.onFailure(status, message);
                    ToastUtil.showInActivity(activity, message);
                }
            });
            return true;
        });
        dialog.show(activity.getSupportFragmentManager(), "BatchContactDialog");
    }
}
