/*
 * Reads the ConnectProfile attached as a tag to an OkHttp request, or returns null when the
 * request is null or has no such tag.
 */
package com.valdanor.pinduoduo.arch.quickcall.util;

import com.valdanor.pinduoduo.net_base.hera.model.ConnectProfile;

import okhttp3.Request;

public class RequestModelUtils {
    public static ConnectProfile getMonitorModel(Request request) {
        if (request == null) {
            return null;
        }
        return request.tag(ConnectProfile.class);
    }

}
