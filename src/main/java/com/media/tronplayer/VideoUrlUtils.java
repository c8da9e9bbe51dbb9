/*
 * Static helpers that rewrite a plain-HTTP URL to HTTPS and pull out the path segment just before
 * a given file extension.
 */
package com.media.tronplayer;

import android.text.TextUtils;

public class VideoUrlUtils {
    public static final String SUFFIX_FLV = ".flv";

    public static String getHttpsUrl(String url) {
        String httpHeader = null;
        String httpsHeader = null;
        if (url.startsWith("http://")) {
            httpHeader = "http://";
            httpsHeader = "https://";
        }

        if (httpHeader != null && httpsHeader != null) {
            return url.replace(httpHeader, httpsHeader);
        }

        return url;
    }

    public static String getStreamName(String url, String fileExt) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileExt)) {
            return null;
        }

        int fileNameDotIndex = url.indexOf(fileExt);
        if (fileNameDotIndex == -1) {
            return null;
        }

        int start = url.lastIndexOf("/", fileNameDotIndex);
        if (start == -1 || start >= fileNameDotIndex) {
            return null;
        }

        return url.substring(start + 1, fileNameDotIndex);
    }
}
