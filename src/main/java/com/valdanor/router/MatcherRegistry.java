package com.valdanor.router;

import com.valdanor.router.matcher.AbsMatcher;
import com.valdanor.router.matcher.DirectMatcher;
import com.valdanor.router.matcher.ImplicitMatcher;
import com.valdanor.router.matcher.SchemeMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The matchers tried for a route that is not a registered type, highest priority first.
 */
class MatcherRegistry {
    private static final List<AbsMatcher> matchers = new ArrayList<>();

    static {
        register(new DirectMatcher(0x1000));
        register(new SchemeMatcher(0x100));
        register(new ImplicitMatcher(0));
    }

    static synchronized void register(AbsMatcher matcher) {
        matchers.add(matcher);
        Collections.sort(matchers);
    }

    static synchronized List<AbsMatcher> getMatchers() {
        return new ArrayList<>(matchers);
    }

    static synchronized void clear() {
        matchers.clear();
    }
}
