package com.valdanor.pdd_av_fundation.pddplayer.util;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerUrlUtils {
    private static final String TAG = "PlayerUrlUtils";

    public static URL getNewUrlWithoutParams(String url, List<String> removeKeys) {
        try {
            // Rebuilds the URL from protocol, host, port, path and the remaining query, so user
            // info and fragment are not carried over. removeKeys are matched against decoded
            // names, and remaining values are written back encoded. Returns null on failure.
            URL mUrl = new URL(url);
            Map<String, String> params = getQueryMap(url);
            for (String paramKey: removeKeys) {
                params.remove(paramKey);
            }
            String newPath = mUrl.getPath() + queryMapToString(params);
            URL newUrl = new URL(mUrl.getProtocol(), mUrl.getHost(), mUrl.getPort(), newPath);
            return newUrl;
        } catch (Exception e) {
            PlayerLogger.e(TAG, "", NullSafeOps.safeExceptionMessage(e));
        }
        return null;
    }

    public static Map<String, String> getQueryMap(String url) {
        // LinkedHashMap keeps query order, and a repeated key keeps its first position with the
        // last value. A URL without a query yields an empty map. A parameter without '=' maps
        // to an empty value.
        Map<String, String> result = new LinkedHashMap<>();
        try {
            for (String param : new URL(url).getQuery().split("&")) {
                int firstEqualPos = param.indexOf("=");
                if (firstEqualPos < 0) {
                    result.put(URLDecoder.decode(param, "UTF-8"), "");
                    continue;
                }
                result.put(URLDecoder.decode(param.substring(0, firstEqualPos), "UTF-8"), URLDecoder.decode(param.substring(firstEqualPos + 1), "UTF-8"));
            }
        } catch (Exception e) {
            PlayerLogger.e(TAG, "", NullSafeOps.safeExceptionMessage(e));
        }
        return result;
    }

    /**
     * Returns the last path segment, for example "/live/abc.flv" gives "abc.flv". Returns null for
     * an empty path or one ending in '/'.
     */
    public static String getStreamName(String url) {
        if (url == null || TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            URI mUri = new URI(url);
            String path = mUri.getPath();
            if (path != null && !TextUtils.isEmpty(path) && path.lastIndexOf('/') < path.length() - 1) {
                return path.substring(path.lastIndexOf('/') + 1);
            }
        } catch (Exception e) {
            PlayerLogger.e(TAG, "", NullSafeOps.safeExceptionMessage(e));
        }
        return null;
    }

    public static String queryMapToString(Map<String, String> params) {
        // Adds '?' only when there are entries and strips the trailing '&'. Keys and values are
        // URL-encoded as UTF-8.
        StringBuilder sb = new StringBuilder();
        if (!params.isEmpty()) {
            sb.append("?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(encode(entry.getKey())).append("=").append(encode(entry.getValue())).append("&");
            }
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * 专门处理url参数中的的字符串
     * 类似ak=123&du=456&sdn=789,如果ak存在，param = ak, substitute = 678 ==> ak=678&du=456&sdn=789
     */
    public static String replace(String homogeneous, String param, String substitute) {
        // param is used inside a regular expression and substitute as a replacement string, so
        // they must be free of regex metacharacters and of '$' or '\' respectively.
        if (TextUtils.isEmpty(homogeneous) || TextUtils.isEmpty(param)) return homogeneous;
        String finalStr = homogeneous.replaceAll("(?<![^?&])(" + param + "=[^&]*)", param + "=" + substitute);
        return finalStr;
    }

}
