/*
 * Error-code callback that JsLoader.setListener passes to the head loader's setCallback.
 */
package com.valdanor.pinduoduo.lego.loader;

public interface FailListener {
    void onFail(int errorCode);
}
