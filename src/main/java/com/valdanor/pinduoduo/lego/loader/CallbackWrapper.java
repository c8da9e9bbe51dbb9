package com.valdanor.pinduoduo.lego.loader;

import com.valdanor.pinduoduo.threadpool.PddHandler;

/**
 * Delivers a load's result to the listener on the handler's thread.
 */
class CallbackWrapper implements JsLoader.LoadListener {
    private final PddHandler handler;
    private final JsLoader.LoadListener listener;

    CallbackWrapper(PddHandler handler, JsLoader.LoadListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String script, String bundleName, int loadType, int duration) {
        if (listener != null) {
            handler.post("LegoLoader#onSuccess", () -> listener.onSuccess(script, bundleName, loadType, duration));
        }
    }

    @Override
    public void onError(String url, int loadType, int duration, Exception e) {
        if (listener != null) {
            handler.post("LegoLoader#onError", () -> listener.onError(url, loadType, duration, e));
        }
    }
}
