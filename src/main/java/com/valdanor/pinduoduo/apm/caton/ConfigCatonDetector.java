/*
 * Answers the CatonDetector queries by reading the CatonPlugin singleton's config on every call,
 * so the enable flags and threshold follow config changes without caching.
 */
package com.valdanor.pinduoduo.apm.caton;

/**
 *  The Caton detector base on the configuration.
 */
class ConfigCatonDetector implements CatonDetector {

    @Override
    public boolean isEnabled() {
        return  CatonPlugin.getInstance().getConfig().isCatonEnabled();
    }

    @Override
    public boolean isDumpEnabled() {

        return  CatonPlugin.getInstance().getConfig().isStackEnabled();
    }

    @Override
    public int getThreshold() {
        return  CatonPlugin.getInstance().getConfig().getMaxCdMs();
    }
}
