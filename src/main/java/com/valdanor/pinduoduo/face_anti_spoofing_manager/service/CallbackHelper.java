/*
 * Delivers a detection outcome to its listeners at most once, then drops both listener references.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.service;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.FasCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.DetectCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ErrorCode;

public class CallbackHelper {
    private DetectCallback callback;
    private FasCallback resultListener;
    /**
     * Set on the first sendResult call and never cleared, so a helper delivers one result in its
     * lifetime.
     */
    private boolean sent;

    public CallbackHelper(DetectCallback callback, FasCallback resultListener) {
        this.callback = callback;
        this.resultListener = resultListener;
    }

    /**
     * Delivers the result once; later calls are ignored and return false.
     */
    public boolean sendResult(ErrorCode errorCode, String message) {
        if (sent) {
            return false;
        }
        Logger.i("FaceAntiSpoofing.CallbackHelper", "send result: " + errorCode.getCode() + " " + errorCode.getMessage());
        sent = true;
        // With a null DetectCallback the result is still marked as sent, and the FasCallback is
        // skipped as well.
        if (callback != null) {
            if (resultListener != null) {
                resultListener.onLevel(errorCode.getCode());
            }
            // A success code goes to onError with the caller's message. Any other code goes to
            // onResult with the code's own message and fatal flag, and the message argument is not
            // used.
            if (ErrorCode.SUCCESS.getCode() == errorCode.getCode()) {
                callback.onError(ErrorCode.SUCCESS.getCode(), message);
            } else {
                callback.onResult(errorCode.getCode(), errorCode.getMessage(), errorCode.isFatal());
            }
        } else {
            Logger.i("FaceAntiSpoofing.CallbackHelper", "callback is null");
        }
        // Dropping both references lets the listeners be released even while this helper is still
        // held.
        callback = null;
        resultListener = null;
        return true;
    }
}
