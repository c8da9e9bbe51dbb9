/*
 * Implements the chat debugger service as a no-op: it reports itself not debuggable, returns null
 * from every template lookup, and its three display methods do nothing.
 */
package com.valdanor.pinduoduo.debug;

import android.content.Context;

import com.google.gson.JsonObject;

import org.json.JSONObject;

public class DefaultChatDebugger implements IChatDebugger {
    @Override
    public boolean debuggable() {
        return false;
    }

    @Override
    public JsonObject getFunctionTemplateAndMockData(String functionTemplate) {
        // Callers get null, not an empty object, from each of the three template-and-mock-data
        // getters, so they must handle a null JsonObject.
        return null;
    }

    @Override
    public JsonObject getMsgBoxTemplateAndMockData(String msgBoxCardTemplate) {
        return null;
    }

    @Override
    public JsonObject getCardTemplateAndMockData(String cardTemplate) {
        return null;
    }

    @Override
    public String getBuiltInTemplate(String buildInTemplate) {
        return null;
    }

    @Override
    public void showJson(Context context, JsonObject jsonObject) {

    }

    @Override
    public void showJson(Context context, JSONObject jsonObject) {

    }

    @Override
    public void showDataBase(Context context) {

    }
}
