package com.valdanor.station.biz.common;

import com.valdanor.pinduoduo.event.EventManager;

import java.util.Map;

/**
 * Page-level tracking: a page view when a page is entered, and an event with the action
 * ("back", "leave") as its sub_op when it comes back to the front or is left.
 */
public class PageTracker {

    public static void trackPageEnter(Map<String, String> pageParams, Map<String, String> extraParams) {
        EventManager.newBuilder()
                .opPageView()
                .addParams(pageParams)
                .addParams(extraParams)
                .send();
    }

    public static void trackPageEvent(Map<String, String> pageParams, Map<String, String> extraParams, String action) {
        EventManager.newBuilder()
                .setOp("event")
                .setSubOp(action)
                .addParams(pageParams)
                .addParams(extraParams)
                .send();
    }
}
