/*
 * Holds mutable public static values: five string slots, two five-entry string arrays and a
 * five-entry array of parameter key names, all reachable without an instance.
 */
package com.valdanor.station.send;

public class SendConstants {
    public static String defaultA = "";
    public static String defaultB = "";
    public static String defaultC = "";
    public static String defaultD = "";
    public static String defaultE = "";
    public static String[] paramValues = new String[] {
            "",
            "",
            "",
            "",
            ""
    };
    public static String[] defaultList = new String[] {
            "",
            "",
            "",
            "",
            ""
    };
    /**
     * Five key names, the same length as paramValues and defaultList, which also hold five entries
     * each.
     */
    public static String[] paramKeys = new String[] {
            "phone",
            "express_waybill",
            "name",
            "send_order_sn",
            "pick_code"
    };
}
