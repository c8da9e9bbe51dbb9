package com.valdanor.pinduoduo.net_base.hera.util;

import java.util.Locale;
import java.util.Map;

/**
 * Log helpers of the network layer: tokens and sensitive header values are shown masked (first and
 * last four characters kept), so logs never carry a usable credential.
 */
public class HeraNetUtils {

    private static final String[] SENSITIVE_KEYS = {"token", "cookie", "anti-content", "sign", "password", "verifyauth"};

    public static String mask(String value) {
        if (value == null) {
            return "null";
        }
        if (value.length() <= 8) {
            return "****";
        }
        return value.substring(0, 4) + "****" + value.substring(value.length() - 4);
    }

    public static String maskToken(String token) {
        return mask(token);
    }

    public static String desensitize(String value) {
        return mask(value);
    }

    public static String desensitizeMap(Map<String, ?> map) {
        return maskHeaders(map);
    }

    /** Headers as "{name=value, ...}", with the values of sensitive names masked. */
    public static String maskHeaders(Map<String, ?> headers) {
        if (headers == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : headers.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            String value = String.valueOf(e.getValue());
            sb.append(e.getKey()).append('=').append(isSensitive(e.getKey()) ? mask(value) : value);
        }
        return sb.append('}').toString();
    }

    public static String formatHeaders(Map<String, ?> headers) {
        return maskHeaders(headers);
    }

    public static String getPath(String url) {
        return UrlUtils2.getPath(url);
    }

    private static boolean isSensitive(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String key : SENSITIVE_KEYS) {
            if (lower.contains(key)) {
                return true;
            }
        }
        return false;
    }
}
