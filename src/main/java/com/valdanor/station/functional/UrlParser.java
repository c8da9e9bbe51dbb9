/*
 * Splits a link into the text before the first '?', that text's host as found by Uri, and a map of
 * query pairs; stripQuery returns only the part before the first '?'. Fields of ParsedUrl that the
 * input cannot fill stay null.
 */
package com.valdanor.station.functional;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

import java.util.HashMap;
import java.util.Map;

public class UrlParser {

    public static class ParsedUrl {
        public String path;
        /**
         * The link's host, e.g. "package" for "station://package?tab=1"; null without one.
         */
        public String host;
        public Map<String, String> params;
    }

    /**
     * A null or blank URL returns a ParsedUrl with every field null; only the segment between the
     * first and second '?' is read as the query.
     */
    public static ParsedUrl parseUrl(String url) {
        ParsedUrl parsedUrl = new ParsedUrl();
        if (url == null) {
            return parsedUrl;
        }
        url = NullSafeOps.safeStringTrim(url);
        if (NullSafeOps.safeStringEquals(url, "")) {
            return parsedUrl;
        }
        String[] split = NullSafeOps.safeStringSplit(url, "\\?");
        if (split == null || split.length == 0) {
            return parsedUrl;
        }
        parsedUrl.path = split[0];
        // Uri gives no host for a relative path such as "page/detail", so host stays null there.
        parsedUrl.host = Uri.parse(parsedUrl.path).getHost();
        if (split.length == 1) {
            return parsedUrl;
        }

        String paramsStr = split[1];
        if (paramsStr == null) {
            return parsedUrl;
        }
        String[] paramsArr = NullSafeOps.safeStringSplit(paramsStr, "&");
        if (paramsArr == null) {
            return parsedUrl;
        }
        // Once a query segment exists, params is non-null even if no pair qualifies.
        parsedUrl.params = new HashMap<>();
        for (String param : paramsArr) {
            if (param == null) {
                continue;
            }
            String[] p = NullSafeOps.safeStringSplit(param, "=");
            if (p != null) {
                // Only exact key=value pairs are kept: "a=1" is stored, while "flag" and "a=1=2"
                // are dropped; keys and values are not percent-decoded.
                if (p.length == 2) {
                    NullSafeOps.safeMapPut(parsedUrl.params, p[0], p[1]);
                }
            }
        }
        return parsedUrl;
    }

    public static String stripQuery(String url) {
        // Null or empty input gives "", and "a/b?x=1" gives "a/b".
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.contains("?")) {
            return SafeOperations.safeSubstringRange(url, 0, url.indexOf("?"));
        }
        return url;
    }

}
