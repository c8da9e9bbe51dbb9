/*
 * Forwards tracking requests from script pages to the app's event reporting, implementing
 * ReportListener's three calls. trackEvent binds an EventTrackSafetyUtils builder to the page's
 * element fragment or Android context, copies every JSON parameter into it, sets the operation,
 * then calls track. trackClick and trackImpr instead flatten the parameters into a string map and
 * send it through EventManager as a click or an impression. Each method returns silently on a null
 * context or parameter object, and exceptions thrown while building or sending are printed rather
 * than thrown.
 */
package com.valdanor.el.v8.bridge;

import android.text.TextUtils;

import com.melvetor.android.common.stat.EventStat;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.common.track.EventTrackSafetyUtils;
import com.valdanor.pinduoduo.event.EventManager;
import com.valdanor.pinduoduo.lego.dependency.report.ReportListener;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LegoV8Tracker implements ReportListener {
    /**
     * Prefers the element fragment, with the CURRENT fragment type, and falls back to the Android
     * context; it returns null when neither is set, which trackEvent treats as nothing to track.
     */
    public static EventTrackSafetyUtils.Builder createTrackBuilder(LegoContext context) {
        if (context.getElementFragment() != null) {
            return EventTrackSafetyUtils.with(context.getElementFragment(), EventTrackSafetyUtils.FragmentType.CURRENT);
        } else if (context.getContext() != null) {
            return EventTrackSafetyUtils.with(context.getContext());
        }
        return null;
    }

    @Override
    public void trackEvent(LegoContext legoContext, JSONObject param, String op, String subOp) {
        if (legoContext == null) {
            return;
        }
        if (param == null) {
            return;
        }
        EventTrackSafetyUtils.Builder builder = createTrackBuilder(legoContext);
        if (builder == null) {
            return;
        }
        try {
            Iterator<String> keys = param.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // page_el_sn is passed as an int through pageElSn; optInt gives 0 when the value
                // can't be read as a number, so {"page_el_sn":"abc"} tracks 0.
                if ("page_el_sn".equals(key)) {
                    builder.pageElSn(param.optInt(key));
                } else {
                    Object value = param.opt(key);
                    if (!TextUtils.isEmpty(key)) {
                        builder.append(key, value);
                    }
                }

            }
            try {
                // The op name is upper-cased before valueOf, so "click" and "CLICK" match the same
                // constant; an unknown or null op throws into the inner catch, is logged, and the
                // event is still tracked without an op or subOp.
                EventStat.OpType operation = EventStat.OpType.valueOf(op.toUpperCase());
                builder.op(operation);
                if (!TextUtils.isEmpty(subOp)) {
                    builder.subOp(subOp);
                }
            } catch (Exception e) {
                legoContext.getLogger().e("LegoV8TrackImpl", "op is Invalid:" + op);
            }
            builder.track();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void trackClick(LegoContext legoContext, JSONObject param) {
        if (legoContext == null) {
            return;
        }
        if (param == null) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        try {
            Iterator<String> keys = param.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are flattened to strings: page_el_sn goes through optInt, so "12" stays
                // "12" and a non-numeric value becomes "0", while other values use optString,
                // giving numbers and nested objects as their text; empty keys are dropped.
                if ("page_el_sn".equals(key)) {
                    map.put("page_el_sn", String.valueOf(param.optInt(key)));
                } else {
                    if (!TextUtils.isEmpty(key)) {
                        map.put(key, param.optString(key));
                    }
                }
            }
            Logger.i("LegoV8TrackImpl", "click track:" + map);
            EventManager.newBuilder().opClick().addParams(map).send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void trackImpr(LegoContext legoContext, JSONObject param) {
        if (legoContext == null) {
            return;
        }
        if (param == null) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        try {
            Iterator<String> keys = param.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if ("page_el_sn".equals(key)) {
                    map.put("page_el_sn", String.valueOf(param.optInt(key)));
                } else {
                    if (!TextUtils.isEmpty(key)) {
                        map.put(key, param.optString(key));
                    }
                }
            }
            Logger.i("LegoV8TrackImpl", "impr track:" + map);
            EventManager.newBuilder().opImpression().addParams(map).send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
