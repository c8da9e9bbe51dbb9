package com.valdanor.pinduoduo.lego.dependency.report;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import org.json.JSONObject;

/**
 * Page start and end hooks plus keyed events, each with a config object.
 */
public interface ReportListener {

    void onEvent(LegoContext legoContext, JSONObject config, String key, String value);

    void onPageStart(LegoContext legoContext, JSONObject config);

    void onPageEnd(LegoContext legoContext, JSONObject config);
}
