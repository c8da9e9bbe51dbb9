/*
 * Base for matchers that hand the URI to the system: generate ignores the context and the matched
 * class and returns an ACTION_VIEW Intent for the uri.
 */
package com.valdanor.router.matcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Implicit matcher will return implicit Intent.
 *
 * @see android.content.Intent
 */
public abstract class AbsImplicitMatcher extends AbsMatcher {

    public AbsImplicitMatcher(int priority) {
        super(priority);
    }

    @Override
    public Object generate(Context context, Uri uri, Class<?> matchedClass) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
