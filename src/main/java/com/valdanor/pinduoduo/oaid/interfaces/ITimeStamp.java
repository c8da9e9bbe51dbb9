/*
 * Declares one source of the current local time as a long.
 */
package com.valdanor.pinduoduo.oaid.interfaces;

public interface ITimeStamp {
    long getRealLocalTimeV2();
}
