/*
 * Supplies the app's endpoints and keys to the face anti-spoofing base model and sends its file
 * uploads through FaceImageUploader. The three URL getters return the constants built in
 * FaceAntiNetworkService, and the default constructor passes a new FaceAntiNetworkService as the
 * listener that executes the model's requests. requestUrl uploads the file as a zip and then, on a
 * UI task, hands the url, or null on failure, to the callback.
 */
package com.valdanor.station.biztools.face;

import android.text.TextUtils;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ApiCredentials;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlRequest;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.BaseModel;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.UrlCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.request.RequestListener;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.request.RequestParams;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.image.UploadResultListener;
import com.valdanor.toast.ToastUtil;

public class FaceAntiModel extends BaseModel {

    /**
     * Pairs the model with a new FaceAntiNetworkService, which posts each request through
     * RequestUtil.
     */
    public FaceAntiModel() {
        this(new FaceAntiNetworkService());
    }

    public FaceAntiModel(RequestListener requestListener) {
        super(requestListener);
    }

    @Override
    protected String getDigestUrl() {
        return FaceAntiNetworkService.signInfoUrl;
    }

    @Override
    protected String getUploadUrl() {
        return FaceAntiNetworkService.identifyUrl;
    }

    @Override
    protected String getVideoUrl() {
        return FaceAntiNetworkService.videoRecordUrl;
    }

    /**
     * This and the two fill hooks below add nothing, so each request goes out with the params the
     * base model built.
     */
    @Override
    protected RequestParams fillDigestParams(RequestParams params, ApiCredentials apiCredentials) {
        return params;
    }

    @Override
    protected RequestParams fillUploadParams(RequestParams params, UploadUrlRequest livenessRequest) {
        return params;
    }

    @Override
    protected RequestParams fillVideoParams(RequestParams params, UploadUrlRequest livenessRequest) {
        return params;
    }

    @Override
    protected String getSign() {
        return "YOUR_SIGN_KEY";
    }

    @Override
    protected String getEnvelopeKey() {
        return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCa+Y6Gedra3q0vyZmdLgJlGljocVHEvSDxeG0U/FjQsO9TdVyXRYUw4ttIz/94vmcEz3d7IOYU0ioiyxnQHTuhzmPIVo63V46aw6YtPlddIykL492qJc7NgRhlDaQA6yiea66lEV0ivdhUAXYAU5p1uNAtcz8UgCIa016hKNzgkQIDAQAB";
    }

    /**
     * If the file path is null or empty, uploadForFace returns at once without calling the
     * listener, so this callback is then never called.
     */
    @Override
    public void requestUrl(String file, UrlCallback callback) {
        new FaceImageUploader().uploadForFace(file, "application/zip",
                new UploadResultListener<String>() {
                    @Override
                    public void onSuccess(String url) {
                        // Posts a UI task that passes the uploaded url on unchanged.
                        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "FaceAntiModel#requestUrl", () -> callUrl(callback, url));
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // On failure a toast is shown and the callback receives a null url,
                        // so callers waiting on onUrl are released.
                        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "FaceAntiModel#onFail", () -> {
                            showError(errorMsg);
                            callUrl(callback, null);
                        });
                    }
                });
    }

    private static void callUrl(UrlCallback callback, String url) {
        callback.onUrl(url);
    }

    private static void showError(String errorMsg) {
        // Falls back to a fixed upload-failed text when errorMsg is null or empty; an empty upload
        // response reaches here with an empty message, so that case shows the fallback.
        ToastUtil.showShort(TextUtils.isEmpty(errorMsg) ? "图片上传失败，请重新上传" : errorMsg);
    }
}
