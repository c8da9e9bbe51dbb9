/*
 * Backs PowerSdk.getLiveStatus. isLive returns false unless an implementation overrides it.
 */
package com.valdanor.pinduoduo.power.base.config;

public interface LiveStatusService {
    public default boolean isLive() {
        return false;
    }
}
