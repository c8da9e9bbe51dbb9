package com.valdanor.pinduoduo.apm.common.safe;

/**
 * Int parsing that never throws: text that is null or not a number gives 0 (or the default
 * given). Surrounding blanks are ignored.
 */
public class SafeIntParser {

    public static int parseInt(String text) {
        return parseIntOrDefault(text, 0);
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
