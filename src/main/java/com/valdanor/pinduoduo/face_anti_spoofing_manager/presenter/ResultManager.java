/*
 * Uploads a finished detection bundle and turns the outcome into success or failure callbacks.
 * submitResult stores the bundle and asks the repository to upload it, passing this object as the
 * UrlCallback. onUrl then either hands the URL and stored bundle to the ResultListener or posts a
 * network-error dialog to the main thread. onResultFail maps a numeric code to an ErrorCode and
 * reports it on the main thread.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.UrlCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ErrorCode;
import com.valdanor.pinduoduo.faceantispoofing.data.FlashImageBundle;
import com.valdanor.pinduoduo.faceantispoofing.detect.ThreadUtils2;

public class ResultManager extends BasePresenter implements UrlCallback {

    /**
     * Bundle from the latest submitResult, handed back with the URL in onUrl; a second submit
     * before onUrl arrives replaces it.
     */
    private FlashImageBundle resultData;

    @Override
    protected String getTag() {
        return "FaceAntiSpoofing.ResultManger";
    }

    public ResultManager(PresenterConfig config, ResultListener callback) {
        super(config, callback);
    }

    public interface ResultListener extends PresenterCallback {
        void onUploadResultSuccess(String url, FlashImageBundle flashImageBundle);
    }

    public void submitResult(FlashImageBundle data) {
        if (listener != null) {
            listener.onResultSubmit();
        }
        this.resultData = data;
        // A null scene name is sent as an empty string.
        repository.uploadFile(data.sceneName != null ? data.sceneName : "", this);
    }

    /**
     * Linear scan over ErrorCode values; returns null when no constant has this code, which
     * notifyResultFailed then reports as a client-error dialog.
     */
    private ErrorCode findResultByCode(int code) {
        for (ErrorCode errorCode : ErrorCode.values()) {
            if (code == errorCode.getCode()) {
                return errorCode;
            }
        }
        return null;
    }

    private void notifyNetworkError() {
        if (callback != null) {
            callback.handleShowDialog(20006, ErrorCode.NETWORK_ERROR);
        }
    }

    private void notifyResultFailed(ErrorCode resultCode) {
        if (callback != null) {
            if (resultCode != null) {
                callback.handleCallbackFailed(resultCode);
            } else {
                callback.handleShowDialog(20008, ErrorCode.CLIENT_ERROR);
            }
        }
    }

    /**
     * 检测结果失败
     */
    public void onResultFail(int errorCode) {
        // The lookup runs on the calling thread; only the UI notification is posted to the main
        // thread.
        ErrorCode resultCode = findResultByCode(errorCode);
        if (listener != null) listener.onResultFail(errorCode);

        ThreadUtils2.postToMain("FaceAntiSpoofing.ResultManger#onResultFail", () -> notifyResultFailed(resultCode));
    }

    @Override
    public void onUrl(String url) {
        // The listener learns only whether a URL arrived, before any success or error handling.
        if (listener != null) listener.onUrlResult(!TextUtils.isEmpty(url));
        if (!TextUtils.isEmpty(url)) {
            Logger.i(getTag(), "upload file success, url is : " + url);
            if (callback != null) {
                ((ResultListener) callback).onUploadResultSuccess(url, resultData);
            }
        } else {
            Logger.i(getTag(), "upload file to request url fail!");
            ThreadUtils2.postToMain("FaceAntiSpoofing.ResultManger#onUrl", this::notifyNetworkError);
        }
    }

}
