/*
 * Contract for preload holders: start loading with server data, then attach a view callback.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import org.json.JSONObject;

public interface PreloadHolder {
    boolean startLoad(JSONObject data);

    void attachView(LoadStateMachine.PreloadCallback callback);

    String getSsrApi();
}
