/*
 * Holds process-wide reporting settings: an enable flag, on by default, which Reporter.upload
 * checks before sending, and the builder used to create reporters, which starts as a PddReporter
 * builder.
 */
package com.valdanor.pinduoduo.pddxing.report;

import java.util.HashMap;

public final class AnalysisReport {
    private static boolean enable = true;
    private static Reporter.Builder activeBuilder = new PddReporter.Builder();
    private static final HashMap<String, String> uploadTags = new HashMap<>();

    private AnalysisReport() {
    }

    public static void enable(boolean enable) {
        AnalysisReport.enable = enable;
    }

    public static boolean isEnabled() {
        return enable;
    }

    public static void setBuilder(Reporter.Builder builder) {
        activeBuilder = builder;
    }

    public static Reporter.Builder getBuilder() {
        return activeBuilder;
    }

}
