/*
 * Serializable record of traffic use: received and sent byte counts, network type, foreground
 * flag, timestamp, collection interval and an Event. Values enter only through the private
 * constructor, which copies them from a Builder, and the class has no setters. newBuilder goes the
 * other way and copies the current values into a Builder.
 */
package com.valdanor.pinduoduo.traffic.monitor.entity;

import java.io.Serializable;
import java.text.DecimalFormat;

public class TrafficInfo implements Serializable{

    private long trafficRxConsumeBytes;
    private long trafficTxConsumeBytes;
    private int netWorkType;
    private boolean isForeGround;
    private long timeStamp;
    private long collectInterval;
    private Event event;

    private TrafficInfo(TrafficInfo.Builder builder) {
        this.trafficRxConsumeBytes = builder.rxConsumeBytes;
        this.trafficTxConsumeBytes = builder.txConsumeBytes;
        this.netWorkType = builder.netWorkType;
        this.isForeGround = builder.isForeGround;
        this.timeStamp = builder.timeStamp;
        this.collectInterval = builder.collectInterval;
        this.event = builder.event;
    }

    /**
     * Mirrors every TrafficInfo field. The private copy constructor is reached through newBuilder,
     * while the public no-argument constructor leaves the numbers at zero, the flag false and
     * event null.
     */
    public static class Builder {
        private long rxConsumeBytes;
        private long txConsumeBytes;
        private int netWorkType;
        private boolean isForeGround;
        private long timeStamp;
        private long collectInterval;
        private Event event;

        public Builder() {
        }

        private Builder(TrafficInfo trafficInfo) {
            this.rxConsumeBytes = trafficInfo.trafficRxConsumeBytes;
            this.txConsumeBytes = trafficInfo.trafficTxConsumeBytes;
            this.netWorkType = trafficInfo.netWorkType;
            this.isForeGround = trafficInfo.isForeGround;
            this.timeStamp = trafficInfo.timeStamp;
            this.collectInterval = trafficInfo.collectInterval;
            this.event = trafficInfo.event;
        }

    }
    public TrafficInfo.Builder newBuilder() {
        return new TrafficInfo.Builder(this);
    }

    public long getTrafficRxConsumeBytes() {
        return trafficRxConsumeBytes;
    }

    public long getTrafficTxConsumeBytes() {
        return trafficTxConsumeBytes;
    }

    public int getNetWorkType() {
        return netWorkType;
    }

    public boolean isForeGround() {
        return isForeGround;
    }

    /**
     * Sum of received and sent bytes; for example, 1024 received plus 512 sent gives 1536.
     */
    public long getTotal() {
        return trafficRxConsumeBytes + trafficTxConsumeBytes;
    }

    public Event getEvent() {
        return event;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getCollectInterval() {
        return collectInterval;
    }

    @Override
    public String toString() {
        // The pattern ##0.0 prints at least one integer digit and one decimal, so 1536 bytes
        // divided by 1024.0 shows as 1.5kb; event is dereferenced, so it must be non-null when
        // this runs.
        DecimalFormat dcmFmt = new DecimalFormat("##0.0");
        return "TrafficInfo{" +
                "trafficRxConsumeBytes = " + dcmFmt.format(trafficRxConsumeBytes / 1024.0) +
                "kb, trafficTxConsumeBytes = " + dcmFmt.format(trafficTxConsumeBytes / 1024.0) +
                "kb, total =  " + dcmFmt.format(getTotal() / 1024.0) +
                "kb, networkType = " + netWorkType +
                ", isForeground = " + isForeGround +
                ", timeStamp=" + timeStamp +
                ", event=" + event.eventInfo +
                ", collectInterval = " + collectInterval + '}';
    }
}
