/*
 * Placeholder provider whose name is null, returned when no real provider exists.
 */
package com.valdanor.pinduoduo.dynamic_so;

public class NullDynamicSoProvider implements DynamicSoProvider {
    @Override
    public String getProviderName() {
        return null;
    }
}
