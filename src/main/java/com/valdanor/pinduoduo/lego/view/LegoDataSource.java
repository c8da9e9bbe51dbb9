package com.valdanor.pinduoduo.lego.view;

import java.util.Map;

/**
 * What a lego page is fed from its host: the page parameters, the device and screen parameters,
 * the listener of its events and the events it dispatches back.
 */
public interface LegoDataSource {
    Map<String, Object> getParams();

    Map<String, Object> getBaseParams();

    LegoEventListener getLegoEventListener();

    void dispatchEvent(String eventName);
}
