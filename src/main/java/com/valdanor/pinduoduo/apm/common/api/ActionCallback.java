package com.valdanor.pinduoduo.apm.common.api;

/**
 * Result of an apm upload: onComplete when the server took it, onFailure with the HTTP code
 * (or -1 when no answer came) and the error text otherwise.
 */
public interface ActionCallback {

    void onComplete();

    void onFailure(int code, String errorMsg);
}
