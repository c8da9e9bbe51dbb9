/*
 * Looks up the dispatcher organization for one sender employee number with a single form POST. A
 * failed request shows its message in the given activity. The onSuccess path goes through
 * handleResult, which passes the result to the callback only when the response is present,
 * successful and has a result.
 */
package com.valdanor.station.rural_scan_component.delivery;

import android.support.v4.app.FragmentActivity;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural_scan_component.delivery.entity.DispatcherListEntity;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class SenderOrgLoader {

    /**
     * 查询派件员组织，失败不重试
     */
    public void queryDispatchers(FragmentActivity activity, String senderEmpNo, final BooleanCallback<DispatcherListEntity.Result> callback) {
        Map<String, String> params = new HashMap<>();
        // The employee number is the only form field sent.
        NullSafeOps.safeMapPut(params, "sender_emp_no", senderEmpNo);
        RequestUtil.postForm("/logistics/codelivery/send/query_sender_org", null, params, new JsonCallback<DispatcherListEntity>() {
            @Override
            public void onFailure(int httpStatusCode, String msg) {
                super.onFailure(httpStatusCode, msg);
                ToastUtil.showInActivity(activity, msg);
            }

            @Override
            public void onSuccess(int httpStatusCode, DispatcherListEntity entity) {
                handleResult(httpStatusCode, entity);
            }

            // A null body ends silently. A non-null one goes to GlobalToastUtils before the
            // success check, and the callback, when non-null, gets only entity.result.
            public void handleResult(int httpStatusCode, DispatcherListEntity entity) {
                super.onSuccess(httpStatusCode, entity);
                if (entity == null) {
                    return;
                }
                GlobalToastUtils.show(entity, activity);
                if (entity.result == null || !entity.success) {
                    return;
                }
                if (callback != null) {
                    callback.onCallback(entity.result);
                }
            }
        });
    }

}
