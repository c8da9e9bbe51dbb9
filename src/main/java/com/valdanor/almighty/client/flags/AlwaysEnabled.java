package com.valdanor.almighty.client.flags;

/**
 * This class suppose to do nothing. It is just... always be enabled.
 */
public class AlwaysEnabled {
    /**
     * Ignores all context and returns true, so any feature gated here is never switched off.
     */
    public static boolean check() {
        return true;
    }
}
