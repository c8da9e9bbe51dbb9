/*
 * A singleton facade over a JsonParser2 built by reflection from ShellClasses.jsonParserClass,
 * used to turn JSON text or a JSONObject into typed objects and lists. Each method creates the
 * parser on first use and forwards to it if it exists. Otherwise the method reports the missing
 * implementation and returns a fallback.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JSONFormatUtilsShell {
    private JsonParser2 impl;

    /**
     * Holder idiom: the instance is built when ImplHolder is first loaded on the first getInstance
     * call, and class initialization runs only once.
     */
    private static class ImplHolder {
        private static final JSONFormatUtilsShell instance = new JSONFormatUtilsShell();
    }

    private JSONFormatUtilsShell() {
    }

    public static JSONFormatUtilsShell getInstance() {
        return ImplHolder.instance;
    }

    private JsonParser2 createImpl() {
        if (ShellClasses.jsonParserClass != null) {
            try {
                return (JsonParser2) ShellClasses.jsonParserClass.newInstance();
            } catch (Exception e) {
                LogShell.getInstance().errorWithThrowable("Pdd.Logger", "", e);
                return null;
            }
        }
        return null;
    }

    /**
     * A failed creation leaves impl null, so the next call tries again.
     */
    private void ensureImpl() {
        if (impl == null) {
            this.impl = createImpl();
        }
    }

    private void reportNoImpl() {
        StatHelper.reportError("error_interface_no_impl");
        LogShell.getInstance().info("JSONFormatUtilsShell", "no impl");
    }

    public <T> T fromJson(String json, Class<T> genericType) {
        ensureImpl();
        if (impl != null) {
            return impl.fromJson(json, genericType);
        }
        reportNoImpl();
        return null;
    }

    public <T> T fromJsonObject(JSONObject jsonObject, Class<T> genericType) {
        ensureImpl();
        if (impl != null) {
            return impl.fromJsonObject(jsonObject, genericType);
        }
        reportNoImpl();
        return null;
    }

    /**
     * Takes a reflective Type rather than a Class, so parameterized element types can be given;
     * the key is passed to the parser unchanged.
     */
    public <T> List<T> fromJsonList(String key, String objectStr, Type valueType) {
        ensureImpl();
        if (impl != null) {
            return impl.listFromJsonWithType(key, objectStr, valueType);
        }
        reportNoImpl();
        return null;
    }

    public <T> List<T> listFromJson(String json, Class<T> genericType) {
        ensureImpl();
        if (impl != null) {
            return impl.listFromJson(json, genericType);
        }
        reportNoImpl();
        // Falls back to an empty list, where the other methods here return null.
        return new ArrayList<>();
    }

}
