/*
 * Serializable pair of an EventType and a free-form info string; both fields are public and can be
 * changed after construction.
 */
package com.valdanor.pinduoduo.traffic.monitor.entity;

import com.valdanor.pinduoduo.traffic.monitor.event.EventType;

import java.io.Serializable;

public class Event implements Serializable {

    public EventType eventType;
    public String eventInfo;

    public Event(EventType type, String info) {
        this.eventType = type;
        this.eventInfo = info;
    }
}
