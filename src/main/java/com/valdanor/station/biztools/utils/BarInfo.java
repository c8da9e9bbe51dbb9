package com.valdanor.station.biztools.utils;

/**
 * System bar heights of an activity in pixels, as measured by SystemBarUtils; 0 when unknown.
 */
public class BarInfo {
    public int statusBarHeight;
    public int navigationBarHeight;
}
