/*
 * Shares one Gson instance, built when the class loads, among all callers.
 */
package com.valdanor.pinduoduo.basekit.http.gmonitor;

import com.google.gson.Gson;

public class GsonHolder {
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
