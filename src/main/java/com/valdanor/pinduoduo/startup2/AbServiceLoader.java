/*
 * Supplies the AbSwitch implementation, creating it from providerClass on first request and
 * falling back to a switch that always reports disabled.
 */
package com.valdanor.pinduoduo.startup2;

public class AbServiceLoader {
    public static boolean enabled = false;

    private static volatile AbSwitch provider;
    private static Class<AbSwitch> providerClass;

    /**
     * Synchronized so only one provider is created; an instantiation failure is swallowed and the
     * no-op switch is cached, so later calls never retry.
     */
    public static synchronized AbSwitch getProvider() {
        try {
            if (provider != null) {
                return provider;
            }
            if (providerClass != null) {
                provider = providerClass.newInstance();
            }
        } catch (Exception e) {
           // ignore
        }
        if (provider == null) {
            provider = new NoopAbService();
        }
        return provider;
    }

    private static class NoopAbService implements AbSwitch {

        @Override
        public boolean isEnabled() {
            return false;
        }
    }
}
