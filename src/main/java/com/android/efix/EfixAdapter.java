/*
 * Host hooks for versions, debug flag, event reporting and environment lookup.
 */
package com.android.efix;

public interface EfixAdapter {
    String getPatchVersion();

    boolean isDebugMode();

    void reportEvent(String eventId, long value, String message);

    String getBaseVersion();

    EfixEnvironment getEnvironment();
}
