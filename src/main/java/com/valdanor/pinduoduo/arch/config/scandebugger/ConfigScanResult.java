/*
 * Holds one scan result handed over by ConfigTransProto; proto picks the module, and for the ab
 * module url and payload swap roles as identifier and value.
 */
package com.valdanor.pinduoduo.arch.config.scandebugger;

public class ConfigScanResult {
    public String url;

    public long scanTime;

    public String proto;

    public String payload;


    public ConfigScanResult(String url, long scanTime, String proto, String payload) {
        this.url = url;
        this.scanTime = scanTime;
        this.proto = proto;
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "ConfigScanResult{" +
                "url='" + url + '\'' +
                ", scanTime=" + scanTime +
                ", proto='" + proto + '\'' +
                ", payload='" + payload + '\'' +
                '}';
    }
}
