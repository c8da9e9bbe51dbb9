/*
 * Mutable holder for a label, value, detail text and enabled flag; the string getters return an
 * empty string in place of null, and enabled stays false until it is set.
 */
package com.valdanor.pinduoduo.dynamic_so;

public class SoReportParams {
    private String label;
    private String value;
    private String detail;
    private boolean enabled;

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label == null ? "" : label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value == null ? "" : value;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail() {
        return detail == null ? "" : detail;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
