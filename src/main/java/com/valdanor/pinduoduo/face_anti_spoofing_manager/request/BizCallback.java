/*
 * Turns a raw response body into one main-thread callback. It parses the body, unwraps biz_content
 * if present, and builds an HttpError from error_code and error_msg. It then passes result through
 * transformResult and parseBody. A parsed, non-null object with success true goes to onSuccess;
 * every other outcome goes to onError via ThreadUtils2.postToMain.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.request;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.faceantispoofing.detect.ThreadUtils2;

import org.json.JSONObject;

public abstract class BizCallback<T> extends ResponseCallback<T>{



    /**
     * Both this and dispatchHttpError forward to onError unchanged.
     */
    private void dispatchError(final int code, final HttpError error) {
        onError(code, error);
    }

    private void dispatchSuccess(int code, Object data) {
        // Unchecked cast; data comes from parseBody, which produces T.
        onSuccess(code, (T)data);
    }

    private void dispatchHttpError(int code, HttpError error) {
        onError(code, error);
    }

    /**
     * Override hook applied to the raw result string before parsing; by default it returns the
     * string as is.
     */
    public String transformResult(String result) {
        return result;
    }

    /**
     * body may be null. If it cannot be parsed, a single error is posted and the method returns.
     */
    @Override
    public void onResponse(String body, final int code){
        JSONObject json = null;
        try {
            if (body != null){
                json = new JSONObject(body);
            }
            // When biz_content exists, the inner object replaces the outer one, so error_code,
            // success and result are read from inside it. optString yields JSON text whether
            // biz_content is a nested object or a string.
            if (json != null && json.has("biz_content")){
                json = new JSONObject(json.optString("biz_content"));
            }
        } catch (Throwable e) {
            Logger.e("FaceAntiSpoofing.BizCallback", e);
            // Execution stops after this, so the caller gets onError exactly once.
            ThreadUtils2.postToMain("FaceAntiSpoofing.BizCallback#onResponse0", new Runnable() {
                @Override
                public void run() {
                    // No HttpError exists yet at this point, so onError receives null.
                    dispatchError(code, null);
                }
            });
            return;
        }
        // A null body leaves json null, which gives onError a null error.
        HttpError httpError = null;
        boolean responseSuccess = false;
        if (json != null){
            httpError = new HttpError();
            httpError.setError_code(json.optInt("error_code"));
            httpError.setError_msg(json.optString("error_msg"));
            // A missing success key reads as false, so success needs an explicit true.
            responseSuccess = json.optBoolean("success");
        }

        try {
            String resJson = null;
            if (json != null){
                // A missing result key gives "", which skips parsing and ends on the error branch.
                resJson = transformResult(json.optString("result"));
            }
            Object resData = null;
            if (!TextUtils.isEmpty(resJson)){
                resData = parseBody(resJson);
            }
            final HttpError resError = httpError;
            final Object resObject = resData;
            if (resObject != null && responseSuccess){
                ThreadUtils2.postToMain("FaceAntiSpoofing.BizCallback#onResponse2", () -> dispatchSuccess(code, resObject));
            }else{
                ThreadUtils2.postToMain("FaceAntiSpoofing.BizCallback#onResponse1", () -> dispatchHttpError(code, resError));
            }
        }catch (Throwable e){
            Logger.e("FaceAntiSpoofing.BizCallback", e);
            final HttpError resError = httpError;
            ThreadUtils2.postToMain("FaceAntiSpoofing.BizCallback#onResponse3", () -> dispatchError(code, resError));
        }
    }

}
