/*
 * Static front that forwards experiment lookups to a replaceable provider, which starts as a
 * DefaultProvider and can be swapped with setProvider.
 */
package com.valdanor.pinduoduo.pddxing.abtest;

public class ABTest {
    protected static Provider provider = new DefaultProvider();

    public static void setProvider(Provider provider) {
        ABTest.provider = provider;
    }

    public static boolean isEnable(String expName, boolean defaultValue) {
        return provider.isEnable(expName, defaultValue);
    }
}
