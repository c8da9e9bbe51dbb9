/*
 * Declares a check on whether two millisecond timestamps share the same calendar day.
 */
package com.valdanor.pinduoduo.oaid.interfaces;

public interface IDateUtils {
    boolean isSameDay(long time1, long time2);
}
