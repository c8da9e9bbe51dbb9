/*
 * Declares the four requests of the anti-spoofing flow; each takes its input and a callback,
 * returns nothing, and reports its outcome only through that callback.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ApiCredentials;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlRequest;

public interface AntiSpoofingModel {

    void requestDigestInfo(ApiCredentials ticket, DigestInfoCallback callback);

    void requestUploadUrl(UploadUrlRequest livenessRequest, UploadUrlCallback callback);

    void requestVideoResult(UploadUrlRequest livenessRequest, VideoResultCallback callback);

    void requestUrl(String url, UrlCallback callback);

}
