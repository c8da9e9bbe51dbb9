/*
 * Parses a JSON string into one object or a list using the adapter class registered for the target
 * type, timing each parse with a JsonTracker. A missing adapter or any parse exception is handled
 * by build type: beta builds throw a RuntimeException, and other builds reparse the same string
 * with JSONFormatUtils, report the failure and return that result. The reader is closed in finally
 * on every path.
 */
package com.valdanor.mobile.pddjson;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.mobile.pddjson_annotation.JsonAdapter;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * type-adapter parser for json
 * */
public class PddJsonParser {
    public static <T> T fromJson(String jsonStr, Class<T> clazz) {
        JsonTracker jsonTracker = new JsonTracker();
        // A null class or an empty string returns null before start is called, so no report is
        // sent.
        if (clazz == null || TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        jsonTracker.start("fromJson", clazz.getName());

        Class<?> adapterClass = ParserRegistry.getAdapter(clazz);
        if (adapterClass == null) {
            if (AppBuildConfig.isBeta) {
                throw new RuntimeException("Please check whether the pddjson-plugin is available");
            } else {
                T result = JSONFormatUtils.fromJson(jsonStr, clazz);
                // The failure is reported after the fallback parse, so its costTime includes that
                // parse.
                jsonTracker.fail(new RuntimeException("Please check whether the pddjson-plugin is available"));
                return result;
            }
        }

        JsonReader reader = new JsonReader(new StringReader(jsonStr));

        try {
            // noinspection unchecked
            T result = (T) ((JsonAdapter) adapterClass.newInstance()).read(reader);
            jsonTracker.success();
            return result;
        } catch (Exception e) {
            Logger.e("PddJson", "fromJson", e);
            if (AppBuildConfig.isBeta) {
                // Only the message of e is carried into the new exception, so its cause and stack
                // trace are not attached.
                throw new RuntimeException(e.getMessage());
            } else {
                T result = JSONFormatUtils.fromJson(jsonStr, clazz);
                jsonTracker.fail(e);
                return result;
            }
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e("PddJson", "fromJson", e);
            }
        }
    }

    public static <T> List<T> fromJsonList(String jsonStr, Class<T> clazz) {
        JsonTracker jsonTracker = new JsonTracker();
        List<T> list = new ArrayList<>();
        // Unlike fromJson, empty input yields an empty list rather than null.
        if (clazz == null || TextUtils.isEmpty(jsonStr)) {
            return list;
        }
        jsonTracker.start("fromJsonList", clazz.getName());

        Class<?> adapterClass = ParserRegistry.getAdapter(clazz);
        if (adapterClass == null) {
            if (AppBuildConfig.isBeta) {
                throw new RuntimeException("Please check whether the pddjson-plugin is available");
            } else {
                List<T> result = JSONFormatUtils.fromJson2List(jsonStr, clazz);
                jsonTracker.fail(new RuntimeException("Please check whether the pddjson-plugin is available"));
                return result;
            }
        }

        JsonReader reader = new JsonReader(new StringReader(jsonStr));

        try {
            //noinspection unchecked
            JsonAdapter<T> adapter = (JsonAdapter<T>) adapterClass.newInstance();
            // The input must be a top-level array. For "[{...},{...}]" the loop calls read twice,
            // while an object at the root makes beginArray throw IllegalStateException, which
            // takes the fallback path.
            reader.beginArray();
            while (reader.hasNext()) {
                list.add(adapter.read(reader));
            }
            reader.endArray();
            reader.close();
            jsonTracker.success();
        } catch (Exception e) {
            Logger.e("PddJson", "fromJsonList", e);
            if (AppBuildConfig.isBeta) {
                throw new RuntimeException(e.getMessage());
            } else {
                // The partly filled list is dropped in favour of the fallback result.
                List<T> result = JSONFormatUtils.fromJson2List(jsonStr, clazz);
                jsonTracker.fail(e);
                return result;
            }
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e("PddJson", "fromJsonList", e);
            }
        }

        return list;
    }
}
