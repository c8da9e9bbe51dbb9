/*
 * Declares the event callbacks for a detection session: state queries, progress and step notices,
 * start, stop and retry transitions, and error and finish signals. In this code FasManager only
 * hands it to PresenterConfig in its constructor and never calls it directly.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlResponse;

public interface FasCallback {

    boolean isActive();

    void onTimeOut(int code);

    void onFlag(boolean anyFace, int params);

    void onWarning(int errCode);

    void onCode(int errCode);

    void onReady();

    void onUploadUrl(UploadUrlResponse response, int code);

    void onError(String error, int code);

    void onDone();

    void onProgress(int index);

    void onStepChanged(int index);

    void onPrepare();

    void onStart();

    void onStop();

    void onPause();

    void onFailed(int errorCode);

    void onToggle(boolean open);

    void onMode(int mode);

    void onLevel(int level);

    void onRetry();

    void onClear();

    void onNotify(int code);

    void onFinish();

    void onReset();
}
