/*
 * Contract that SensitiveApi forwards to: a general allowance check, a per-key check with a force
 * flag, and the provider classes.
 */
package com.valdanor.pinduoduo.sensitive;

public interface SensitiveDelegate {

    boolean isAllowed();

    SensitiveProviders getProviders();

    boolean checkAllowed(String key, boolean force);
}
