package com.valdanor.pinduoduo.lego.dependency.report;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import org.json.JSONObject;

/**
 * Tracking of a lego page: events (with op and sub-op), clicks and impressions, each with its params.
 */
public interface ReportListener {

    void trackEvent(LegoContext legoContext, JSONObject config, String op, String subOp);

    void trackClick(LegoContext legoContext, JSONObject config);

    void trackImpr(LegoContext legoContext, JSONObject config);
}
