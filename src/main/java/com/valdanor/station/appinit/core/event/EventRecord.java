/*
 * Holds one stored event as six plain fields and implements EventReportItem so the event library
 * can read it. EventDatabaseManager builds records through setters when reading rows and reads
 * them through the getters when inserting. The copy constructor turns any other EventReportItem
 * into this type.
 */
package com.valdanor.station.appinit.core.event;

import com.valdanor.pinduoduo.event.entity.EventReportItem;

public class EventRecord implements EventReportItem {
    private String logId;
    private String url;
    private int priority;
    private String eventString;
    private long time;
    private int importance;

    /**
     * Leaves the strings null and the numbers 0 until setters run; readEvents uses this together
     * with the setters.
     */
    public EventRecord() {

    }

    /**
     * Copies the six values once, so later changes to base are not reflected here. A null base
     * throws NullPointerException.
     */
    public EventRecord(EventReportItem base) {
        this.logId = base.getLogId();
        this.url = base.getUrl();
        this.priority = base.getPriority();
        this.eventString = base.getEventString();
        this.time = base.getTime();
        this.importance = base.getImportance();
    }

    @Override
    public String getLogId() {
        return logId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String getEventString() {
        return eventString;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public int getImportance() {
        return importance;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setEventString(String eventString) {
        this.eventString = eventString;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }
}
