package com.valdanor.pinduoduo.http.trust;

/**
 * The trust check that lets an expired server certificate pass (open_ignore_certificate_expired_50130),
 * and its global off switch, set when that experiment is turned off again.
 */
public class IgnoreExpiredTrustManager {

    private static volatile boolean globalDisable;

    public static void setGlobalDisable(boolean disable) {
        globalDisable = disable;
    }
}
