/*
 * Contract for the bridge between a Lego page's script and native modules. It holds a callback
 * target and pending callbacks, a host fragment, named notifications and lifecycle hooks. It
 * offers three ways to call a native module method with JSON params, either with callback objects
 * or with a numeric callback id.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import android.content.Context;
import android.support.v4.app.Fragment;

import org.json.JSONObject;

public interface HybridBridge {
    void setCallbackTarget(Object target);

    int addPendingCallback(Object callback);

    void attachFragment(Object hostFragment);

    Fragment getFragment();

    void registerNotification(String name, Object target, Object callback, Object flag);

    void unregisterNotification(String name);

    void onNotification(String name, Object data);

    void onAttach(Context ctx);

    void onDestroy();

    void onResume();

    void onVisibilityChanged(boolean visible);

    void callNative(String module, String method, JSONObject params, Object successCallback, Object failureCallback);

    void callNativeWithId(String module, String method, JSONObject params, long callbackId, Object extra);

    void callNativeAsync(String module, String method, JSONObject params, long callbackId, Object extra);

    String getFunctionPrefix();
}
