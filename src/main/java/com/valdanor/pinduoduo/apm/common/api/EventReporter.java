package com.valdanor.pinduoduo.apm.common.api;

import java.util.Map;

/**
 * The debug overlay the apm shows its warnings and floating texts on (debug builds).
 */
public interface EventReporter {

    /** Shows a warning with its content; inRhino tells whether it also goes to the report server. */
    void report(String title, Map<String, String> content, String requestType, boolean inRhino);

    /** Shows a floating text; gives the id of its view. */
    long recordCost(String msg, float textSize, int textColor, int bgColor, float alpha, int delayTime);

    /** Changes the text of the floating view shown before. */
    void reportTime(long viewId, String msg);
}
