/*
 * Supplies header, query-parameter and cookie maps for a request, plus an optional parent provider
 * that is null by default.
 */
package com.melvetor.android.common.interfaces;

import java.util.Map;

public interface RequestInfoProvider {
    Map<String, String> getHeaders();

    Map<String, String> getQueryParams();

    Map<String, String> getCookies();

    default RequestInfoProvider getParentProvider() {
        return null;
    }
}
