/*
 * Shared base for matchers that orders them by an integer priority. It also lets subclasses copy a
 * matched URI's query parameters into the RouteRequest's extras.
 */
package com.valdanor.router.matcher;

import android.net.Uri;
import android.os.Bundle;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.router.RouteRequest;

import java.util.List;
import java.util.Set;

/**
 * Base matcher ordered by priority.
 */
public abstract class AbsMatcher implements Matcher {

    private int priority = 10;

    public AbsMatcher(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(Matcher another) {
        if (this == another) {
            return 0;
        }
        if (another instanceof AbsMatcher) {
            // If higher priority, we think as smaller value.
            if (priority > ((AbsMatcher) another).priority) {
                return -1;
            }
            return 1;
        }
        return another.compareTo(this);
    }

    protected boolean isEmpty(CharSequence charSequence) {
        return charSequence == null || NullSafeOps.safeCharSequenceLength(charSequence) == 0;
    }

    /**
     * Does nothing when the URI has no query; otherwise it reuses the request's extras or attaches
     * a new Bundle. For "?a=1&a=2&b=3", a becomes the array ["1","2"] and b the string "3".
     */
    protected void parseParams(Uri path, RouteRequest request) {
        if (path.getQuery() != null) {
            Bundle bundle = request.getExtras();
            if (bundle == null) {
                bundle = new Bundle();
                request.setExtras(bundle);
            }

            Set<String> keys = path.getQueryParameterNames();
            for (String key : keys) {
                List<String> params = path.getQueryParameters(key);
                if (NullSafeOps.safeListSize(params) > 1) {
                    bundle.putStringArray(key, params.toArray(new String[]{}));
                } else if (NullSafeOps.safeListSize(params) == 1) {
                    bundle.putString(key, (String) NullSafeOps.safeListGet(params, 0));
                }
            }
        }
    }

}
