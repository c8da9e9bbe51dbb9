package com.valdanor.router.matcher;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.router.RouteRequest;

/**
 * <p>
 * Match router path strictly equals target-set.
 * </p>
 *
 */

public class DirectMatcher extends AbsExplicitMatcher {

    public DirectMatcher(int priority) {
        super(priority);
    }

    /**
     * Compares the whole URI string, query included, so "a/b?x=1" does not match "a/b" and no
     * parameters are parsed.
     */
    @Override
    public boolean match(Context context, Uri path, String attributes, RouteRequest request) {
        return !isEmpty(attributes) && path != null && TextUtils.equals(path.toString(), attributes);
    }
}
