package com.valdanor.pinduoduo.event.util;

public class UrlUtil {

    public static String stripScheme(String url) {
        String result = url;
        // Only a leading scheme is tested, and only that prefix is removed.
        if (url.startsWith("https://")) {
            result = url.substring("https://".length());
        } else if (url.startsWith("http://")) {
            result = url.substring("http://".length());
        }

        return result;
    }
}
