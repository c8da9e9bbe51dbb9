/*
 * Base for matchers whose result is an explicit target built from the matched class. Subclasses
 * supply only match, and generate turns that class into an Intent or a new fragment.
 */
package com.valdanor.router.matcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.valdanor.router.util.RLog;

/**
 * Explicit matcher will return {{@link android.app.Activity} Intent} or a new fragment instance
 * ({@link android.support.v4.app.Fragment} or {@link android.app.Fragment}).
 *
 * @see android.app.Activity
 * @see android.content.Intent
 * @see android.support.v4.app.Fragment
 */
public abstract class AbsExplicitMatcher extends AbsMatcher {

    public AbsExplicitMatcher(int priority) {
        super(priority);
    }

    /**
     * The uri is not used here; the class alone decides the result. A null class, or one that is
     * neither an Activity nor a Fragment, yields null.
     */
    @Override
    public Object generate(Context context, Uri uri, Class<?> matchedClass) {
        Object target = null;
        if (matchedClass == null) {
            return null;
        }
        if (Activity.class.isAssignableFrom(matchedClass)) {
            target = new Intent(context, matchedClass);
        } else if (Fragment.class.isAssignableFrom(matchedClass)) {
            // newInstance needs an accessible no-argument constructor; any failure is logged and
            // null is returned.
            try {
                target = matchedClass.newInstance();
            } catch (Exception e) {
                RLog.e(e);
            }
        } else if (android.app.Fragment.class.isAssignableFrom(matchedClass)) {
            try {
                target = matchedClass.newInstance();
            } catch (Exception e) {
                RLog.e(e);
            }
        }
        return target;
    }
}
