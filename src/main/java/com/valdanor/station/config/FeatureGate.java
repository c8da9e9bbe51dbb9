package com.valdanor.station.config;

/**
 * 是否启用
 *
 */
public interface FeatureGate {

    /**
     * 是否启用
     * @return True 启用
     */
    default boolean isEnabled3() {
        // Default is enabled, so an implementation that does not override this is treated as on.
        return true;
    };
}
