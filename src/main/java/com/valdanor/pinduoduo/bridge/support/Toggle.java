package com.valdanor.pinduoduo.bridge.support;

/**
 * Switch that decides whether the bridge counts as configured.
 */
public interface Toggle {

  boolean isEnabled();
}
