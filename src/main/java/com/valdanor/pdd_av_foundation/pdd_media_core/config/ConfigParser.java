package com.valdanor.pdd_av_foundation.pdd_media_core.config;

/**
 * Reads the numbers that the camera, recorder and player keep as config strings.
 */
public class ConfigParser {

    /**
     * The trimmed string as a decimal int, or the default when it is null, empty or not a number.
     */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        return parseInt(value, defaultValue);
    }
}
