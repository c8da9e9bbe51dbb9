/*
 * Single callback receiving a report's type, message, stack and duration.
 */
package com.valdanor.pinduoduo.apm.looper;

public interface ReportListener {
    void report(String type, String msg, String stack, long duration);
}
