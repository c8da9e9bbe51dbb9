/*
 * Asks the server to save an image by URL and id, choosing between two save endpoints. The parsed
 * SignImageResponse is delivered through the caller's JsonCallback.
 */
package com.valdanor.station.station_package_common.a;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.station_package_common.entity.SignImageResponse;

import java.util.HashMap;

public class ReUploadUtils {
    public static void uploadImage(String url, boolean again, String imageId, JsonCallback<SignImageResponse> callback) {
        // A null or empty URL returns here without sending a request or calling the callback, so
        // callers must not wait on it in that case.
        if (TextUtils.isEmpty(url)) {
            Log2.d("ReUploadUtils", "url is null");
            return;
        }
        // When again is true, the remedy endpoint is used. Otherwise, the cover endpoint is used.
        String uploadUrl = again
                ? "/api/orion/op/image/save/remedy"
                : "/api/orion/op/image/save/cover";
        Log2.d("ReUploadUtils", "again: " + again);
        HashMap<String, String> map = new HashMap<>();
        SafeCalls.put(map, "image_url", url);
        SafeCalls.put(map, "image_id", imageId);
        RequestUtil.postWithParams(uploadUrl, null, map, callback);
    }
}
