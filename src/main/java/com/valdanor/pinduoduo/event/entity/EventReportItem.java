/*
 * Read-only view of a pending report; queues key items by getLogId.
 */
package com.valdanor.pinduoduo.event.entity;

public interface EventReportItem {

    String getLogId();

    String getUrl();

    int getPriority();

    String getEventString();

    long getTime();

    int getImportance();
}
