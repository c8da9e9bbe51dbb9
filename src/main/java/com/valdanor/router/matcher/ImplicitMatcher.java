/*
 * Matches any non-web URI that some installed activity can open through ACTION_VIEW, ignoring the
 * registered attributes. On success it copies the URI's query parameters into the request.
 */
package com.valdanor.router.matcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.valdanor.router.RouteRequest;

/**
 * <p>
 * Implicit matcher.
 * </p>
 *
 */

public class ImplicitMatcher extends AbsImplicitMatcher {

    public ImplicitMatcher(int priority) {
        super(priority);
    }

    @Override
    public boolean match(Context context, Uri path, String attributes, RouteRequest request) {
        // http and https are refused in any letter case, so web links never resolve through this
        // matcher.
        if (path.toString().toLowerCase().startsWith("http://")
                || path.toString().toLowerCase().startsWith("https://")) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, path);
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            if (path.getQuery() != null) {
                parseParams(path, request);
            }
            return true;
        }
        return false;
    }
}
