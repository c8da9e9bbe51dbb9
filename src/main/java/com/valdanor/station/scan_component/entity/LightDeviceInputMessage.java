/*
 * Plain holder pairing an int type with a list of light serial numbers.
 */
package com.valdanor.station.scan_component.entity;

import java.util.List;

public class LightDeviceInputMessage {

    public int type;

    public List<String> lightSnList;
}
