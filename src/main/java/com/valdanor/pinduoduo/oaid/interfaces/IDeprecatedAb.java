/*
 * Declares a keyed boolean switch lookup that takes a default for when nothing else decides.
 */
package com.valdanor.pinduoduo.oaid.interfaces;

public interface IDeprecatedAb {
    boolean isFlowControl(String value, boolean defaultValue);
}
