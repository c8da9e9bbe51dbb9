/*
 * Enumerates IPv4, IPv6 and an UNKNOWN fallback, each carrying a fixed label returned by getLabel.
 */
package com.valdanor.core.track.api.ip;

/**
 * IP protocol version enumeration.
 */
public enum IpVersion {
    IPV4("IPv4"),
    IPV6("IPv6"),
    UNKNOWN("unknown");

    private final String label;

    IpVersion(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
