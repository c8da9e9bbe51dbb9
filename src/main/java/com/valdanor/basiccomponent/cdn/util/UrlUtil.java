/*
 * Small string helpers for URLs. toHttp switches an https URL to http, and stripQuery drops
 * everything from the first '?'. getHost extracts the host with android.net.Uri and returns "" for
 * an empty URL, a null parse or host, or any parse exception.
 */
package com.valdanor.basiccomponent.cdn.util;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

public class UrlUtil {

    public static String toHttp(String url) {
        if (url.startsWith("https://")) {
            return url.replace("https://", "http://");
        }
        return url;
    }

    /**
     * For example, "a/b?x=1" becomes "a/b". A null url throws NullPointerException here and in
     * toHttp.
     */
    public static String stripQuery(String url) {
        if (url.contains("?")) {
            int end = url.indexOf("?");
            if (end != -1) {
                return SafeOperations.safeSubstringRange(url, 0, end);
            }
        }
        return url;
    }

    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            Uri temp = Uri.parse(url);
            if (temp == null) {
                Logger.e("UrlUtils", "url:%s parse null", url);
                return "";
            }
            String host = temp.getHost();
            return host == null ? "" : host;
        } catch (Exception e) {
            Logger.e("Cdn.UrlUtil", "url:%s parse exception:%s", url, e.toString());
            return "";
        }
    }

}
