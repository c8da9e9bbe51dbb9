/*
 * Pairs a device's titanId with its user agent; toString prints titanId under the label pddId, so
 * log searches need that key.
 */
package com.valdanor.basiccomponent.titan.info;

public class DeviceInfo {
    public String titanId;
    public String userAgent;

    public DeviceInfo(String titanId, String userAgent) {
        this.titanId = titanId;
        this.userAgent = userAgent;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "pddId='" + titanId + '\'' +
                ", userAgent='" + userAgent + '\'' +
                '}';
    }
}
