/*
 * Fetches the home alert from the server and reports the outcome through SendReporter. The alert
 * data goes to the callback only when the response is marked successful. isFromNotice and
 * isBackground are not sent with the request; they are only forwarded to each report. The request
 * method and both response paths first check EfixPatchProxy and return at once if it reports the
 * call as patched.
 */
package com.valdanor.station.send.presenter;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.send.EntityCallbackAlt;
import com.valdanor.station.send.entity.GuidanceResponse;
import com.valdanor.station.send.report.SendReporter;

public class SendNoticePresenter {

    public void requestAlert(EntityCallbackAlt callback, boolean isFromNotice, boolean isBackground) {
        if (EfixPatchProxy.proxyWithThreeArgs(callback, isFromNotice ? (byte) 1 : (byte) 0, isBackground ? (byte) 1 : (byte) 0, this, 2609).patched) {
            return;
        }
        RequestUtil.postWithParams("/api/logistics_roubaix/post/home/alert", null, null, new JsonCallback<GuidanceResponse>() {
            @Override
            public void onSuccess(int errorCode, GuidanceResponse data) {
                if (EfixPatchProxy.proxyWithTwoArgs(errorCode, data, this, 2622).patched) {
                    return;
                }
                super.onSuccess(errorCode, data);
                // A response that arrives with success false is reported the same way as a network
                // failure, and in neither case is the callback called.
                if (data != null && data.success) {
                    GuidanceResponse.GuidanceData entity = data.data;

                    // Each value has its own null checks, with -1 for absent types and false for
                    // absent flags. Example: guidance with type 2 and no popUpInfo reports true,
                    // true, 2, its styleType, false, -1 and -1.
                    SendReporter.reportHomeAlert(true,
                            entity != null && entity.guidance != null,
                            entity != null && entity.guidance != null ? entity.guidance.getType() : -1,
                            entity != null && entity.guidance != null ? entity.guidance.styleType : -1,
                            entity != null && entity.popUpInfo != null,
                            entity != null && entity.popUpInfo != null ? entity.popUpInfo.popType : -1,
                            entity != null && entity.popUpInfo != null ? entity.popUpInfo.type : -1,
                            entity != null && entity.accountInfo != null && entity.accountInfo.isMajor(),
                            isFromNotice, isBackground);
                    // data.data may be null here; the callback receives it as is.
                    callback.onEntity(data.data);

                } else {
                    PLog.i("SendNoticPresenter", "request failed");

                    SendReporter.reportHomeAlert(false, false, -1, -1,
                            false, -1, -1, false, isFromNotice, isBackground);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (EfixPatchProxy.proxyWithTwoArgs(errorCode, errorMsg, this, 2627).patched) {
                    return;
                }
                PLog.i("SendNoticPresenter", "code=" + errorCode + ",errorMsg:" + errorMsg);

                // Network failures produce the same all-absent report as an unsuccessful response.
                SendReporter.reportHomeAlert(false, false, -1, -1, false,
                        -1, -1, false, isFromNotice, isBackground);
            }
        });
    }
}
