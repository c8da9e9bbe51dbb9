/*
 * Enum with two close types, a plain return and an online return.
 */
package com.valdanor.station.personal;

public enum CloseType {
    CLOSE_RETURN,
    CLOSE_ONLINE_RETURN
}
