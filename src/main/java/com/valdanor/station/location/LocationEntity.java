/*
 * Holds the latest location fix in shared static fields, written by LocationService's listener,
 * seed and reset code and readable from anywhere.
 */
package com.valdanor.station.location;

public class LocationEntity {
    public static double latitude = 0.0;
    public static double longitude = 0.0;

    public static float accuracy = 0.0f;

    public static String provider = null;

    public static boolean isFromMockProvider = false;

    public static void setLatitude(long latitude) {
        LocationEntity.latitude = latitude;
    }

    public static void setLongitude(long longitude) {
        LocationEntity.longitude = longitude;
    }

}
