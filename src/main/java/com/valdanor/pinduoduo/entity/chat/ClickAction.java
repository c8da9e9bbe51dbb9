/*
 * Holds a click action parsed from JSON by Gson: an action id, button and trace identifiers, a
 * name, and two JSON parameter objects. The params and formParams getters create an empty object
 * when the field is null, so they never return null. The typed value readers look up a key in
 * params and convert it, logging and falling back to a default when the key is null, absent or not
 * convertible.
 */
package com.valdanor.pinduoduo.entity.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

public class ClickAction{


    /**
     * Keeps -1 when the JSON has no action_id, so -1 marks an unset id.
     */
    @SerializedName("action_id")
    private int actionId = -1;

    @SerializedName("button_id")
    private String buttonId;

    @SerializedName("trace_id")
    private String traceId;

    @SerializedName("trace_context")
    private JsonElement traceContext;



    @SerializedName("params")
    private JsonObject params;

    @SerializedName("form_params")
    private JsonObject formParams;

    private String name;

    public ClickAction() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the new empty object in the field, so entries added through the returned object stay
     * in this action.
     */
    public JsonObject getParams() {
        if(params == null){
            params = new JsonObject();
        }
        return params;
    }

    public void setParams(JsonObject params) {
        this.params = params;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public void setButtonId(String buttonId) {
        this.buttonId = buttonId;
    }

    public String getTraceId() {
        return traceId;
    }

    public JsonElement getTraceContext() {
        return traceContext;
    }

    public JsonObject getFormParams() {
        if(formParams == null){
            formParams = new JsonObject();
        }
        return formParams;
    }

    public void setFormParams(JsonObject formParams) {
        this.formParams = formParams;
    }

    @Override
    public String toString() {
        return "ClickAction{" +
                "name='" + name + '\'' +
                ", params=" + params +
                ", formParams=" + formParams +
                '}';
    }

    /**
     * Returns params[key] as a string, or an empty string when the key is null, missing, or
     * getAsString throws, for example on a nested object.
     */
    public String getValue(String key){
        String value = "";
        if(key != null){
            JsonElement jsonValue = getParams().get(key);
            if(jsonValue != null){
                try {
                    value = jsonValue.getAsString();
                }catch (Exception e){
                    PLog.e("ClickAction","getValue " + SafeCalls.getMessage(e));
                }
            }
        }
        return value;
    }


    /**
     * Returns 0 when the key is null or missing, or when conversion fails; a string value "abc"
     * throws NumberFormatException, which is logged.
     */
    public long getLongValue(String key){
        long value = 0;
        if(key != null) {
            JsonElement jsonValue = getParams().get(key);
            if(jsonValue != null){
                try {
                    value = jsonValue.getAsLong();
                }catch (Exception e){
                    PLog.e("ClickAction","getLongValue " + SafeCalls.getMessage(e));
                }
            }
        }
        return value;
    }

    /**
     * Same fallbacks as getLongValue; a string value "12" yields 12, since Gson parses strings
     * too.
     */
    public int getIntValue(String key){
        int value = 0;
        if(key != null){
            JsonElement jsonValue = getParams().get(key);
            if(jsonValue != null){
                try {
                    value = jsonValue.getAsInt();
                }catch (Exception e){
                    PLog.e("ClickAction","getIntValue " + SafeCalls.getMessage(e));
                }

            }
        }
        return value;
    }
}
