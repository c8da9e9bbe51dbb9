/*
 * Executes the anti-spoofing library's requests by posting each raw body to its absolute URL and
 * feeding the outcome back into the request's own callback. The three static URLs are built from
 * ServiceEnv's API base when the class loads, and FaceAntiModel reads them as its endpoints.
 * Success and failure both go through the same onResponse method and differ only in what is passed
 * as text and code.
 */
package com.valdanor.station.biztools.face;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.request.Request;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.request.RequestListener;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.request.RequestParams;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.network.RequestUtil;

public class FaceAntiNetworkService implements RequestListener {
    private static final String TAG = "FaceAntiNetworkService";
    /**
     * Fixed when the class loads, so a later change of the API base does not reach these URLs.
     */
    public static final String signInfoUrl = ServiceEnv.getApiBaseUrl() + "/api/portola/mc_station/face_auth/sign_info";
    public static final String identifyUrl = ServiceEnv.getApiBaseUrl() + "/api/portola/mc_station/face_auth/identify";
    public static final String videoRecordUrl = ServiceEnv.getApiBaseUrl() + "/api/portola/mc_station/face_auth/video/record";

    @Override
    public void onRequest(Request request) {
        RequestParams params = request.getParams();
        String bizContent = request.getTag();
        // Chooses one log line: the params' request id and service code when present, else the tag
        // text, else a note that both are missing; this affects only logging.
        if (params != null) {
            Logger.i(TAG, "execute request,req id: %s, service code: %s", params.getRequestId(), params.getServiceCode());
        } else if (!TextUtils.isEmpty(bizContent)) {
            Logger.i(TAG, "execute request,req is :" + bizContent);
        } else {
            Logger.i(TAG, "execute request, biz content is null");
        }

        // The tag is logged above and is also passed as the third argument of the post.
        RequestUtil.postRawAbsolute(request.getUrl(), request.getBody(), request.getTag(), new JsonCallback<String>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // On failure the request's callback receives the error message and code.
                super.onFailure(errorCode, errorMsg);
                if (request.getCallback() != null) {
                    try {
                        // The error message takes the place of the response body, so the callback
                        // can tell the cases apart only by the second argument. An exception
                        // thrown by the callback is caught and printed, so the log line below
                        // still runs.
                        request.getCallback().onResponse(errorMsg, errorCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Logger.i(TAG, "onFailure：" + errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                super.onSuccess(statusCode, response);
                if (request.getCallback() != null) {
                    try {
                        // As in the failure path, exceptions from the callback are caught, so
                        // logging continues.
                        request.getCallback().onResponse(response, statusCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Logger.i(TAG, "onResponse：" + response);
            }
        });
    }
}
