/*
 * Contract for consuming a JSON request, with an empty ResponseCallback marker type.
 */
package com.valdanor.pdd_av_foundation.playcontrol.controller.handler;

import org.json.JSONObject;

public interface JsonRequestHandler {
    void handle(JSONObject jsonObject, ResponseCallback responseCallback);

    interface ResponseCallback{}
}
