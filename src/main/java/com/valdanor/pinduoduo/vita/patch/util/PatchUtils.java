/*
 * Small helpers for the patch code: silent closing, lenient Gson parsing and a one-element list.
 */
package com.valdanor.pinduoduo.vita.patch.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valdanor.core.log.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PatchUtils {

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored, and an IOException on close is only logged.
        if (closeable != null){
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.e("PatchUtils", "closeQuietly", e);
            }
        }
    }

    public static <T> T fromJson(Gson gson, String json, Class<T> clazz) {
        T ret = null;
        try {
            ret = gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            Logger.e("PatchUtils", "fromJson", e);
        }

        return ret;
    }

    public static List<Integer> createZeroList() {
        List<Integer> list = new ArrayList<>();
        // Returns a new mutable list holding the single value 0.
        list.add(0);
        return list;
    }
}
