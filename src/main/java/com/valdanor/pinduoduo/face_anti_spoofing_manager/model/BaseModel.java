/*
 * Builds encrypted HTTP requests for the digest info, upload URL and video result steps, and
 * leaves endpoints, signing, the envelope key and extra parameters to subclasses. Each request
 * method makes a fresh 16-character random key and fills the base parameters. It then lets a
 * subclass hook adjust them, encrypts them through buildEncryptedRequest and hands the request to
 * the shared RequestListener. The request's callback captures the same key so decryptResponse can
 * read the reply, and it forwards success and error to the caller's callback. The one exception is
 * an empty video URL, which gets no callback.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.util.RandomStrings;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ApiCredentials;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DigestInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.Encrypt;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlRequest;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlResponse;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.request.BizCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.request.Request;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.request.RequestListener;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.request.RequestParams;
import com.valdanor.pinduoduo.faceantispoofing.detect.CipherUtil;

import org.json.JSONObject;

/**
 * requestUrl from the interface is not implemented here, so a concrete subclass must supply it
 * along with the abstract hooks.
 */
public abstract class BaseModel implements AntiSpoofingModel {
    /**
     * Receives each built request through onRequest; it is shared by all three request methods and
     * set in the constructor.
     */
    protected RequestListener httpClient;

    public BaseModel(RequestListener httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Final, so subclasses shape this request only through getDigestUrl, fillDigestParams, getSign
     * and getEnvelopeKey. The four credential fields are sent under the keys shown: accessKey as
     * ticket, secretKey as face_app_id, signature as process_id and nonce as extra_info_json.
     */
    @Override
    public final void requestDigestInfo(ApiCredentials credentials, DigestInfoCallback callback) {
        RequestParams params = new RequestParams()
                .put("ticket", credentials.accessKey)
                .put("face_app_id", credentials.secretKey)
                .put("process_id", credentials.signature)
                .put("extra_info_json", credentials.nonce);
        // Each call gets its own key, which encrypts the params and, through transformResult
        // below, decrypts this request's reply.
        final String key = RandomStrings.randomString(16);
        Request request = new Request()
                .post()
                .setUrl(getDigestUrl())
                .setCallback(new BizCallback<DigestInfo>() {
                    @Override
                    public void onSuccess(int statusCode, DigestInfo response) {
                        handleDigestInfo(statusCode, response);
                    }

                    public void handleDigestInfo(int code, DigestInfo digestInfo) {
                        Logger.i("FaceAntiSpoofing.BaseModel", "code: " + code);
                        // The digest is passed on without a null check, and onError also sends
                        // null, so the callback must handle null.
                        callback.onDigestInfo(digestInfo);
                    }

                    @Override
                    public String transformResult(String response) {
                        // Replaces the raw body with the decrypted result field, or with an empty
                        // string if decryption or parsing fails.
                        return decryptResponse(response, key);
                    }

                    @Override
                    public void onError(int code, HttpError error) {
                        Logger.e("FaceAntiSpoofing.BaseModel", "code: " + code);
                        // Failure is reported as a null DigestInfo rather than through a separate
                        // error method.
                        callback.onDigestInfo(null);
                    }
                });
        // The subclass hook runs on the base params before encryption, so anything it adds ends up
        // inside the encrypted content.
        httpClient.onRequest(buildEncryptedRequest(request, fillDigestParams(params, credentials), key));
    }

    @Override
    public final void requestUploadUrl(UploadUrlRequest livenessRequest, UploadUrlCallback callback) {
        final String key = RandomStrings.randomString(16);
        RequestParams params = new RequestParams()
                .put("face_app_id", livenessRequest.faceAppId)
                .put("image_url", livenessRequest.imageUrl)
                .put("liveness_action_type", livenessRequest.lastActionType)
                .put("liveness_version", livenessRequest.livenessVersion)
                .put("extra_info_json", livenessRequest.extraInfoJson)
                .put("ticket", livenessRequest.ticket)
                .put("meta_id", livenessRequest.metaId);
        // image_info_json is sent only when non-empty; a null or empty value leaves the key out
        // entirely.
        if (!TextUtils.isEmpty(livenessRequest.imageInfoJson)) {
            params.put("image_info_json", livenessRequest.imageInfoJson);
        }
        Request request = new Request()
                .post()
                .setUrl(getUploadUrl())
                .setCallback(new BizCallback<UploadUrlResponse>() {
                    @Override
                    public void onSuccess(int statusCode, UploadUrlResponse response) {
                        handleUploadUrl(statusCode, response);
                    }

                    public void handleUploadUrl(int code, UploadUrlResponse response) {
                        // A successful reply with no parsed response still counts as a request
                        // error and is reported as onUploadError(true).
                        if (response != null) {
                            callback.onUploadUrl(response);
                        } else {
                            Logger.i("FaceAntiSpoofing.BaseModel", "request error");
                            callback.onUploadError(true);
                        }
                    }

                    @Override
                    public String transformResult(String response) {
                        return decryptResponse(response, key);
                    }

                    @Override
                    public void onError(int code, HttpError error) {
                        Logger.e("FaceAntiSpoofing.BaseModel", "response error code: " + code);
                        // Passes true for any non-zero code and false only for code 0.
                        callback.onUploadError(code != 0);
                    }
                });
        httpClient.onRequest(buildEncryptedRequest(request, fillUploadParams(params, livenessRequest), key));
    }

    /**
     * Hook run when parameter encryption yields nothing; it is empty by default, and the request
     * is then still sent, with no envelope tag.
     */
    protected void onEncryptError() {
    }

    // Encrypts the params with the random key and sends the key wrapped in an envelope.
    protected Request buildEncryptedRequest(Request request, RequestParams params, String key) {
        Logger.i("FaceAntiSpoofing.BaseModel", "cipher key length is :" + (key == null ? 0 : key.length()));
        // With a null or empty key nothing is encrypted, and the request is returned untouched
        // with no tag.
        if (!TextUtils.isEmpty(key)) {
            String bizContent = CipherUtil.encryptToHex(params.toString(), key);
            if (TextUtils.isEmpty(bizContent)) {
                Logger.e("FaceAntiSpoofing.BaseModel", "encrypt request fail");
                onEncryptError();
                return request;
            }
            Encrypt encrypt = new Encrypt();
            encrypt.bizContent = bizContent;
            // The per-request key travels in envlp, encrypted under the subclass's envelope key.
            encrypt.envlp = CipherUtil.encryptToHex(key, getEnvelopeKey());
            // random holds the value from RandomStrings.randomNumber(10), and timestamp holds the
            // current time in epoch milliseconds.
            encrypt.random = RandomStrings.randomNumber(10);
            encrypt.timestamp = System.currentTimeMillis();
            encrypt.setSign(getSign());
            // The whole envelope is serialized to JSON and set as the request tag; in this branch
            // the params reach the request only inside bizContent.
            return request.setTag(JSONFormatUtils.toJson(encrypt));
        } else {
            return request;
        }
    }

    /**
     * Reverses buildEncryptedRequest for a reply: it parses the body as an Encrypt, decrypts
     * bizContent with the request's key, then returns the result field of the decrypted JSON. A
     * parse error, null envelope, empty key or bad JSON each ends in an empty string, not an
     * exception. Example: a decrypted body of {"result":"abc"} returns abc, and {"code":1} returns
     * an empty string because optString defaults to empty.
     */
    protected String decryptResponse(String response, String key) {
        String json;
        String result;
        Encrypt encrypt = null;
        try {
            // A Gson failure is only logged; encrypt stays null and the method falls through to
            // the empty result.
            encrypt = JSONFormatUtils.getGson().fromJson(response, Encrypt.class);
        } catch (Exception e) {
            Logger.e("FaceAntiSpoofing.BaseModel", "decrypt response error");
        }
        if (encrypt != null && !TextUtils.isEmpty(key)) {
            json = CipherUtil.decryptToString(encrypt.bizContent, key);
        } else {
            json = "";
        }
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObj = new JSONObject(json);
                // optString returns the field as text, so an object stored under result comes back
                // as its JSON string.
                result = jsonObj.optString("result");
            } else {
                result = "";
            }
        } catch (Exception e) {
            Logger.e("FaceAntiSpoofing.BaseModel", "decrypt response fail, exception : " + e);
            result = "";
        }
        return result;
    }

    /**
     * getVideoUrl may return an empty value, which makes requestVideoResult log and do nothing.
     */
    protected abstract String getDigestUrl();

    protected abstract String getUploadUrl();

    protected abstract String getVideoUrl();

    /**
     * getSign is read for every encrypted request, and getEnvelopeKey encrypts the per-request
     * key.
     */
    protected abstract String getSign();

    protected abstract String getEnvelopeKey();

    /**
     * Each fill hook receives the base params already set and returns the params to encrypt, so it
     * may add to them or replace them.
     */
    protected abstract RequestParams fillDigestParams(RequestParams params, ApiCredentials credentials);

    protected abstract RequestParams fillUploadParams(RequestParams params, UploadUrlRequest livenessRequest);

    protected abstract RequestParams fillVideoParams(RequestParams params, UploadUrlRequest livenessRequest);

    /**
     * Unlike the other two requests, an empty URL makes this one log and return without calling
     * the callback, so the caller then gets no result.
     */
    @Override
    public final void requestVideoResult(UploadUrlRequest livenessRequest, VideoResultCallback callback) {
        String url = getVideoUrl();
        if (TextUtils.isEmpty(url)) {
            Logger.e("FaceAntiSpoofing.BaseModel", "request video url is empty");
            return;
        }
        final String key = RandomStrings.randomString(16);
        RequestParams params = new RequestParams()
                .put("face_app_id", livenessRequest.faceAppId)
                .put("video_url", livenessRequest.videoUrl)
                .put("liveness_action_type", livenessRequest.lastActionType)
                .put("liveness_version", livenessRequest.livenessVersion)
                .put("extra_info_json", livenessRequest.extraInfoJson)
                .put("ticket", livenessRequest.ticket)
                .put("meta_id", livenessRequest.metaId);
        // identify_result is added only when it is non-null.
        if (livenessRequest.identifyResult != null) {
            params.put("identify_result", livenessRequest.identifyResult);
        }

        Request request = new Request()
                .post()
                .setUrl(url)
                .setCallback(new BizCallback<UploadUrlResponse>() {
                    @Override
                    public void onSuccess(int statusCode, UploadUrlResponse response) {
                        handleVideoResult(statusCode, response);
                    }

                    public void handleVideoResult(int code, UploadUrlResponse response) {
                        // Success here means only that a parsed response exists; identifyResult is
                        // logged, not checked.
                        if (response != null) {
                            Logger.i("FaceAntiSpoofing.BaseModel", "request success, code is : " + response.identifyResult);
                            callback.onResult(true);
                        } else {
                            callback.onResult(false);
                            Logger.i("FaceAntiSpoofing.BaseModel", "request error");
                        }
                    }

                    @Override
                    public String transformResult(String response) {
                        return decryptResponse(response, key);
                    }

                    @Override
                    public void onError(int code, HttpError error) {
                        Logger.e("FaceAntiSpoofing.BaseModel", "response error code: " + code);
                        // HTTP errors and null responses both report false.
                        callback.onResult(false);
                    }
                });
        httpClient.onRequest(buildEncryptedRequest(request, fillVideoParams(params, livenessRequest), key));
    }
}
