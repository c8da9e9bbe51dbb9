/*
 * Optional hooks for a leak filter, where adding ignored classes does nothing by default and
 * getExtras returns a new empty map on each call.
 */
package com.valdanor.pinduoduo.apm.leak.callback;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface LeakFilter {

    default void addIgnoredClasses(Set<String> pathSet, String reason) {

    }

    default Map<String, String> getExtras() {
        return new HashMap<>();
    }

}
