/*
 * Extracts the host and path from URL strings with android.net.Uri. It also tests whether a URL
 * matches an entry in a list of API patterns, where each '{0}' placeholder stands for one path
 * segment.
 */
package com.valdanor.basiccomponent.titan.util;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class UrlUtils {
    private static final String TAG = "UrlUtils";

    /**
     * Returns Uri.getHost, which is null when the string has no authority part, for example
     * '/a/b'.
     */
    public static String getHostFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            Logger.e(TAG, "url:%s parse null", url);
            return "";
        }
        return uri.getHost();
    }

    public static String getPathFromUrl(String url) {
        String path = "";
        try {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                Logger.e(TAG, "url:%s parse null", url);
                return "";
            }
            path = uri.getPath();
            if (path != null && !path.startsWith("/")) {
                path = "/" + path;
            }
        } catch (Throwable th) {
            Logger.e(TAG, "getPathFromUrl e:%s", NullSafeOps.safeThrowableMessage(th));
        }
        return path;
    }

    /**
     * An exact list match wins first. Otherwise each pattern containing '{0}' becomes an anchored
     * regex in which every '{0}' matches one or more non-slash characters. For example,
     * '/api/user/{0}/info' matches '/api/user/42/info' but not '/api/user/4/2/info'. Other pattern
     * characters keep their regex meaning, and any exception returns false.
     */
    public static boolean isApiMatch(String url, List<String> patterns) {
        try {
            if (TextUtils.isEmpty(url) || patterns == null || patterns.isEmpty()) {
                return false;
            }
            if (patterns.contains(url)) {
                return true;
            }
            Iterator it = patterns.iterator();
            while (it.hasNext()) {
                String pattern = (String) it.next();
                if (pattern.contains("{0}")) {
                    int firstReplaceIndex = pattern.indexOf('{');
                    if (firstReplaceIndex == -1) {
                        Logger.e(TAG, "parse pattern error， pattern:%s", pattern);
                    } else if (url.startsWith(pattern.substring(0, firstReplaceIndex)) && Pattern.compile("^" + pattern.replace("{0}", "([^/]+?)") + "$").matcher(url).matches()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
