/*
 * Pairs each app variant with a numeric code and a label; DELIVER shares the first constant's
 * label.
 */
package com.android.efix;

public enum AppType {
    PINDUODUO(3, "pinduoduo"), STATION(107, "station"),
    STATION_PDA(108, "station_pda"), DELIVER(132, "pinduoduo");

    public final int code;
    public final String label;

    AppType(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
