/*
 * Matches a route URI against a registered absolute URI by scheme, then by authority and path,
 * ignoring leading and trailing slashes. A match copies the route's query parameters into the
 * request, while the registered URI's query is never compared.
 */
package com.valdanor.router.matcher;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.router.RouteRequest;

/**
 * <p>
 * Match router path strictly by absolute address.
 * </p>
 *
 */

public class SchemeMatcher extends AbsExplicitMatcher {

    public SchemeMatcher(int priority) {
        super(priority);
    }

    /**
     * Strips every leading and trailing slash recursively: "//a/b/" becomes "a/b" and "/" becomes
     * an empty string. Null is returned unchanged.
     */
    private String cutSlash(String inString) {
        if (inString == null) {
            return inString;
        } else if (inString.startsWith("/")) {
            return cutSlash(SafeOperations.safeSubstring(inString, 1));
        } else if (inString.endsWith("/")) {
            return cutSlash(
                    SafeOperations.safeSubstringRange(inString, 0, NullSafeOps.safeStringLength(inString) - 1));
        } else {
            return inString;
        }
    }

    @Override
    public boolean match(Context context, Uri route, String registryPath, RouteRequest request) {
        if (isEmpty(registryPath)) {
            return false;
        }

        Uri registryPathUri = Uri.parse(registryPath);

        // check scheme
        if (!route.isAbsolute() || !registryPathUri.isAbsolute()) {
            return false;
        }
        if (!NullSafeOps.safeStringEquals(route.getScheme(), registryPathUri.getScheme())) {
            return false;
        }

        // Check the authority and path.
        if (isEmpty(route.getAuthority()) && isEmpty(registryPathUri.getAuthority())) {
            String leftPart = route.isOpaque() ? route.getSchemeSpecificPart() : cutSlash(route.getPath());
            String rightPart = registryPathUri.isOpaque()
                    ? registryPathUri.getSchemeSpecificPart() : cutSlash(registryPathUri.getPath());
            if (!TextUtils.equals(leftPart, rightPart)) {
                return false;
            }
            if (route.getQuery() != null) {
                parseParams(route, request);
            }
            return true;
        } else if (isEmpty(route.getAuthority()) || isEmpty(registryPathUri.getAuthority())) {
            return false;
        }
        if (TextUtils.equals(route.getAuthority(), registryPathUri.getAuthority())) {
            String leftPath = cutSlash(route.getPath());
            String rightPath = cutSlash(registryPathUri.getPath());
            if (!TextUtils.equals(leftPath, rightPath)) {
                return false;
            }
            if (route.getQuery() != null) {
                parseParams(route, request);
            }
            return true;
        }
        return false;
    }
}
