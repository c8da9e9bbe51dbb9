/*
 * Declares integer parsing that returns a caller-supplied default instead of failing.
 */
package com.valdanor.pinduoduo.oaid.interfaces;

public interface INumberUtils {
    int parseInt(String str, int defaultValue);
}
