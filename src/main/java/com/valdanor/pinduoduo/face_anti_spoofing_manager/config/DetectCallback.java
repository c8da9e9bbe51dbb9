/*
 * Receives a detection result with its timeout flag, or an error code and message.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.config;

public interface DetectCallback {

    void onResult(int bizCode, String msg, boolean timeOut);

    void onError(int code, String msg);
}
