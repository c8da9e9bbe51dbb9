package com.valdanor.station.web;

import com.valdanor.station.web.module.JSBridgeGetContainerPerformance;

import org.json.JSONObject;

public interface WebBridgeHost {
    /**
     * Entry point for a call coming from the page's JS bridge.
     */
    void handleJsCall(final JSONObject callData);

    /**
     * Hands a native event ({name, response, ...}) to the page's onXNativeEvent.
     */
    void sendJsEvent(JSONObject event);

    JSBridgeGetContainerPerformance.PerformanceData getPerformanceData();
}
