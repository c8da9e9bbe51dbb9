package com.valdanor.pinduoduo.glide.util;

import android.text.TextUtils;

/**
 * Turns a load's resource type into the report's source tag: "network" for loads from the
 * internet, "empty" when no type was recorded, and the cache it came from otherwise.
 */
public class CacheSourceResolver {

    public static String resolve(String resourceType) {
        if (TextUtils.isEmpty(resourceType)) {
            return "empty";
        }
        if ("internet".equals(resourceType)) {
            return "network";
        }
        return resourceType;
    }
}
