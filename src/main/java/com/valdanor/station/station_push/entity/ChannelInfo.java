/*
 * Holds a channel type name and its token as public fields.
 */
package com.valdanor.station.station_push.entity;

public class ChannelInfo {
    public String channel_type;
    public String token;
}
