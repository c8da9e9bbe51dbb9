package com.android.meco.base.provider;

/**
 * Stand-in for the meco kernel SDK's component input (the SDK is not served): a new kernel
 * component the app hands to the core; closed once the core has read it.
 */
public abstract class ComponentInput {
    public void close() {
    }
}
