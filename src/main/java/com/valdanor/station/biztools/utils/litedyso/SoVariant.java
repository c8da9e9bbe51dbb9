/*
 * Library variants to check; each value is the name passed to the loader and to reports.
 */
package com.valdanor.station.biztools.utils.litedyso;

public enum SoVariant {
    TRONAVX("tronavx"),
    TRONNAP("tronnap");

    final String value;

    SoVariant(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
