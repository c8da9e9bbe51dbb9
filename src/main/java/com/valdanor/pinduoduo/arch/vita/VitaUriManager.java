/*
 * Gives UriInfo for a URI string, with init and an initialization check.
 */
package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;

public interface VitaUriManager {
    void init();

    boolean isInitialized();

    UriInfo getUriInfo(String uri);
}
