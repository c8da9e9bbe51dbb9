/*
 * Callback contract for start, finish and coded error events.
 */
package com.valdanor.pinduoduo.lego.service.events;

public interface LegoLifecycleListener {

    void onStart();

    void onFinish();

    void onError(int code, String message);
}
