package com.valdanor.pinduoduo.traffic.monitor.event;

/**
 * The kind of a traffic event recorded with a TrafficInfo. No kind is recorded by the code yet.
 */
public enum EventType {
}
