/*
 * Payload placed under "data" in the h5_post_notification message for card results.
 */
package com.valdanor.station.scan_component.identifyOcr;

public class IdentifyMessage {

    public int error_code;

    public String id_number;

    public String name;

    public int type;
}
