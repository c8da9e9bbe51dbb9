/*
 * Routed contract that shows a forward dialog for a JSON payload; its callback interface declares
 * no methods.
 */
package com.valdanor.pinduoduo.service;

import android.content.Context;

import com.valdanor.router.ModuleService;

import org.json.JSONObject;

public interface IChatForwardService extends ModuleService {


    String ROUTE_APP_CHAT_FORWARD_SERVICE = "route_app_chat_forward_service";

    interface ForwardDialogCallback {
    }

    void showForwardDialog(Context context, JSONObject json, ForwardDialogCallback clickCb);

}
