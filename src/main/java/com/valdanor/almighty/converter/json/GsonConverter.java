/*
 * Default JsonConverter, backed by one shared static Gson instance. Each method catches any
 * exception, logs a warning under TAG and returns null. A null result therefore means either a
 * failure or a null produced by Gson itself.
 */
package com.valdanor.almighty.converter.json;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.valdanor.core.log.Logger;

public class GsonConverter extends JsonConverter {
    private static final String TAG = "Almighty.GsonConverter";
    private static final Gson gson = new Gson();
    private static final JsonParser jsonParser = new JsonParser();

    @Override
    public <T> String toJson(T obj) {
        try {
            return gson.toJson(obj);
        } catch (Exception ex) {
            Logger.w(TAG, "toJson failed", ex);
        }

        return null;
    }

    @Override
    public <T> T fromJson(String json, Class<T> clazz) {
        try {
            // Gson also returns null here without throwing when json is null, so callers cannot
            // tell that case from a parse failure.
            return gson.fromJson(json, clazz);
        } catch (Exception ex) {
            Logger.w(TAG, "fromJson failed", ex);
        }

        return null;
    }
}
