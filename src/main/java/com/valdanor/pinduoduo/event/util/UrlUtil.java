package com.valdanor.pinduoduo.event.util;

public class UrlUtil {

    public static String stripScheme(String url) {
        String result = url;
        // Only a leading scheme is tested, yet replace removes every occurrence in the string, not
        // just the prefix.
        if (url.startsWith("https://")) {
            result = url.replace("https://", "");
        } else if (url.startsWith("http://")) {
            result = url.replace("http://", "");
        }

        return result;
    }
}
