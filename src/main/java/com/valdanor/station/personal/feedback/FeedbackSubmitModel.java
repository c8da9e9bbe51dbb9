/*
 * Builds a JSON feedback body from the text, optional image URLs, a numeric type and an optional
 * question type. It logs the body, reports it through ChatReporter and posts it raw to the
 * feedback submit endpoint. The caller's ResultCallback gets the response entity for any server
 * reply and null on a request failure.
 */
package com.valdanor.station.personal.feedback;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.callback.ResultCallback;
import com.valdanor.station.personal.chat.report.ChatReporter;
import com.valdanor.station.functional.ConsumerUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackSubmitModel {

    /**
     * Example: content "slow", image ["u1","u2"], result 2 and action "" give
     * {"content":"slow","urls":["u1","u2"],"type":2}; a non-empty action would add
     * "question_type".
     */
    public void submitFeedback(String action, int result, List<String> image, String content, final ResultCallback<StationBaseHttpEntity> callback) {
        // Empty or null content ends the call silently: nothing is sent and callback is never
        // invoked, so callers waiting on it get no answer for that case.
        if (TextUtils.isEmpty(content)) {
            return;
        }

        try {
            JSONObject map = new JSONObject();
            map.put("content", content);
            // For a null or empty list, "urls" is left out entirely rather than sent as an empty
            // array.
            if (image != null && image.size() > 0) {
                JSONArray urls = new JSONArray();
                for (String item : image) {
                    urls.put(item);
                }
                map.put("urls", urls);
            }
            map.put("type", result);
            if (!TextUtils.isEmpty(action)) {
                map.put("question_type", action);
            }
            PLog.i("SubmitModel", "map: %s", map.toString());
            // The report gets the list's toString form, or "" for a null list; it runs before the
            // post, so it is made even when the request later fails.
            ChatReporter.reportAnswer("", content, image == null ? "" : image.toString(), result, action);
            RequestUtil.postRaw("/api/orion/basic/feedback/submit", null, map.toString(), new JsonCallback<StationBaseHttpEntity>() {
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    super.onFailure(errorCode, errorMsg);
                    // A failed request hands null to the callback, which is how callers tell it
                    // apart from a server reply.
                    ConsumerUtil.acceptIfNonNull(callback, resultCallback -> resultCallback.onCallback(null));
                }

                @Override
                public void onSuccess(int flag, StationBaseHttpEntity object) {
                    handleResult(flag, (StationBaseHttpEntity) object);
                }

                // Both branches pass the entity on unchanged, so callers must read object.success
                // themselves, and a null entity from the server also reaches them.
                public void handleResult(int flag, StationBaseHttpEntity object) {
                    super.onSuccess(flag, object);
                    if (object != null && object.success) {
                        ConsumerUtil.acceptIfNonNull(callback, resultCallback -> resultCallback.onCallback(object));
                    } else {
                        ConsumerUtil.acceptIfNonNull(callback, resultCallback -> resultCallback.onCallback(object));
                    }
                }
            });
        } catch (Exception e) {
            // An exception while building the JSON or starting the request is only logged; the
            // callback is not invoked.
            PLog.e("SubmitModel", "submit error, ", e);
        }
    }
}
