package com.valdanor.station.functional;

import android.text.TextUtils;

import com.valdanor.pinduoduo.event.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a page element's tracking event through the event pipeline: a click when isClick is true,
 * otherwise an impression. The page's params come first, the element's extra params after (they
 * win on a clash), and page_el_sn names the element when given.
 */
public class EventTracker {

    public static void track(String pageElSn, Map<String, ?> pageParams, Map<String, ?> extraParams, boolean isClick) {
        EventManager.EventBuilder builder = EventManager.newBuilder();
        if (isClick) {
            builder.opClick();
        } else {
            builder.opImpression();
        }
        builder.addParams(asStrings(pageParams)).addParams(asStrings(extraParams));
        if (!TextUtils.isEmpty(pageElSn)) {
            builder.addParam("page_el_sn", pageElSn);
        }
        builder.send();
    }

    /**
     * Event params travel as text; null values are left out.
     */
    private static Map<String, String> asStrings(Map<String, ?> params) {
        if (params == null) {
            return null;
        }
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                out.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return out;
    }

    public static void trackEvent(String pageElSn, Map<String, ?> pageParams, Map<String, ?> extraParams, boolean isClick) {
        track(pageElSn, pageParams, extraParams, isClick);
    }

    public static void trackClick(String pageElSn, Map<String, ?> pageParams, Map<String, ?> extraParams, boolean isClick) {
        track(pageElSn, pageParams, extraParams, isClick);
    }
}
