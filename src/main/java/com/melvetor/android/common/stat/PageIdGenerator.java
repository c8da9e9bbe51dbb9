package com.melvetor.android.common.stat;

/**
 * Ids for page views and tracked elements ({@link EventTracker#generateTrackId()}) under the name
 * these callers use.
 */
public class PageIdGenerator {

    public static String generate() {
        return EventTracker.generateTrackId();
    }

    public static String generateTrackId() {
        return EventTracker.generateTrackId();
    }
}
