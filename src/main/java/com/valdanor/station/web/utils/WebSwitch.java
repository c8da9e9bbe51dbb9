/*
 * Holds one global, mutable boolean flag, true by default.
 */
package com.valdanor.station.web.utils;

public class WebSwitch {
    public static boolean enabled=true;
}
