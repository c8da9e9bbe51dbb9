/*
 * Receives a JS-API call's result and any events it sends as JSON.
 */
package com.valdanor.station.web;

import com.valdanor.station.web.module.JsApiReponse;

import org.json.JSONObject;

public interface JsApiCallback {
    void onResult(JsApiReponse reponse);
    void onEvent(JSONObject data);
}
