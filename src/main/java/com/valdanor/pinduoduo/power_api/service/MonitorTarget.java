/*
 * Enumerates monitor targets; the only constant, PAGE, carries the label "page".
 */
package com.valdanor.pinduoduo.power_api.service;

public enum MonitorTarget {
    PAGE("page");

    private final String label;

    MonitorTarget(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
