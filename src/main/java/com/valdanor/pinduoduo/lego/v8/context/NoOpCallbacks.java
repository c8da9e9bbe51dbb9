/*
 * HybridBridge that does nothing: every setter, lifecycle hook and native call is ignored,
 * getFunctionPrefix and getFragment return null, and addPendingCallback returns 0, so callers must
 * cope with null results.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import android.content.Context;
import android.support.v4.app.Fragment;

import org.json.JSONObject;

public class NoOpCallbacks implements HybridBridge {
    @Override
    public String getFunctionPrefix() {
        return null;
    }

    @Override
    public void setCallbackTarget(Object _callbacks) {

    }

    @Override
    public int addPendingCallback(Object _callback) {
        return 0;
    }

    @Override
    public void attachFragment(Object _fragment) {

    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    /**
     * Registrations are not kept, so onNotification reaches nothing.
     */
    @Override
    public void registerNotification(String _name, Object _callback, Object _trigger, Object _schema) {

    }

    @Override
    public void unregisterNotification(String _name) {

    }

    @Override
    public void onNotification(String _name, Object _notification) {

    }

    @Override
    public void onAttach(Context androidContext) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onVisibilityChanged(boolean b) {

    }

    /**
     * The callNative variants drop the call and never invoke the callback or answer the callback
     * id, so anything waiting on a reply gets none from here.
     */
    @Override
    public void callNative(String _module, String _func, JSONObject _schema, Object _callback, Object _extra) {

    }

    @Override
    public void callNativeWithId(String _module, String _func, JSONObject _schema, long _callbackId, Object _extra) {

    }

    @Override
    public void callNativeAsync(String _module, String _func, JSONObject _schema, long _callbackId, Object _extra) {

    }

}
