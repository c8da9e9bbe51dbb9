package com.valdanor.station.rural_scan_component.utils;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries a request's parameter map through an intent's extras (the rejection page hands its
 * "requestInfo" to the edit pages this way).
 */
public class SerializableMap implements Serializable {

    private Map<String, Object> map;

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }
}
