/*
 * Defines the chat debugger as a router module service registered under the route string below. It
 * offers a debuggable flag, lookups of template JSON and mock data by template name, and display
 * hooks that take a Context and show a Gson or org.json object or a database view.
 */
package com.valdanor.pinduoduo.debug;

import android.content.Context;

import com.google.gson.JsonObject;
import com.valdanor.router.ModuleService;

import org.json.JSONObject;

public interface IChatDebugger extends ModuleService {
    String ROUTE_APP_CHAT_DEBUGGER_SERVICE = "IChatDebugger";

    boolean debuggable();

    JsonObject getFunctionTemplateAndMockData(String functionTemplate);

    JsonObject getMsgBoxTemplateAndMockData(String msgBoxCardTemplate);

    JsonObject getCardTemplateAndMockData(String cardTemplate);

    /**
     * 获取内置模板
     *
     * @param buildInTemplate 模板名字
     * @return 模板内容
     */
    String getBuiltInTemplate(String buildInTemplate);

    void showJson(Context context, JsonObject jsonObject);

    void showJson(Context context, JSONObject jsonObject);

    void showDataBase(Context context);
}
