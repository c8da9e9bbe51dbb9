package com.valdanor.router.matcher;

import android.content.Context;
import android.net.Uri;

import com.valdanor.router.RouteRequest;

/**
 * <p>
 * Matches a route URI against a registered target and generates the target object.
 * </p>
 *
 */
interface Matcher extends Comparable<Matcher> {
    /**
     * Match the source URI path to target-set.
     *
     * @param context    Context
     * @param path       Path
     * @param attributes Attributes
     * @param request    Request
     * @return whether the path contains the defined target-set
     */
    boolean match(Context context, Uri path, String attributes, RouteRequest request);

    /**
     * Builds the navigation target once match succeeded. matchedClass may be null.
     */
    Object generate(Context context, Uri uri, Class<?> matchedClass);
}
