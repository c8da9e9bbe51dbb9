/*
 * Declares a single on-off query for whether a feature is enabled.
 */
package com.valdanor.pinduoduo.oaid.interfaces;

public interface IMarketPresentUtils {
    boolean isEnable();
}
