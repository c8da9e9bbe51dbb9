/*
 * Handle to one lego page run. Setters supply data, template url, load options and extras;
 * setRenderCallback and addAction attach a callback and bridge functions; start takes no input;
 * and callFunction and getLegoContext2 reach the running context.
 */
package com.valdanor.pinduoduo.lego.service;

import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.CallJSException;

public interface LegoInstance {

    void setData(JSONObject jsonObject);

    void setTemplateUrl(String url);

    void setOptions(LegoLoadOptions options);

    void setExtras(JSONObject extras);

    void start();

    void setRenderCallback(LegoRenderCallback nativeLoadListener);

    void addAction(int funcID, RawBridgeFunction rawBridgeFunction);

    void callFunction(Object v8Value, JSONObject args) throws CallJSException;

    LegoContext getLegoContext2();
}
