/*
 * Wraps the message detail POST: the announcement flag and id are sent as string form parameters,
 * and the parsed MessageResponse is handed back through a callback.
 */
package com.valdanor.station.msg.detail;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.BooleanCallback;
import com.valdanor.station.msg.detail.MessageResponse.MessageEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class MessageDetailApi {

    public void requestDetail(int announcement, String id, BooleanCallback<MessageResponse.MessageEntity> callback) {
        HashMap<String, String> param = new HashMap<>();
        NullSafeOps.safeMapPut(param, "announcement", String.valueOf(announcement));
        NullSafeOps.safeMapPut(param, "id", id);
        RequestUtil.postWithParams("/api/orion/basic/message/detail", null, param, new JsonCallback<MessageResponse>() {
            @Override
            public void onSuccess(int tag, MessageResponse response) {
                super.onSuccess(tag, response);
                // The callback fires only when the server marks the response successful and it
                // carries a result; otherwise the caller hears nothing.
                if (response != null && response.success) {
                    MessageEntity entity = response.getResult();
                    if (entity != null && callback != null) {
                        callback.onCallback(entity);
                    }
                }
            }

            @Override
            public void onFailure(int tag, String errMsg) {
                super.onFailure(tag, errMsg);
                // On failure the error text is toasted and the callback is never called, so the
                // caller's views stay as they were.
                ToastUtil.showTextCentered(errMsg);
            }
        });
    }
}
