package com.valdanor.station.basekit.util;

/**
 * The station's element tracker ({@link com.valdanor.station.functional.EventTracker}) under the
 * package these callers import.
 */
public class EventTracker extends com.valdanor.station.functional.EventTracker {
}
