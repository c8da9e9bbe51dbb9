/*
 * Callback that receives a batch of JSON objects as one list.
 */
package com.valdanor.pinduoduo.lego.service;

import java.util.List;

import org.json.JSONObject;

public interface LegoDataListener {
    void onDataReceived(List<JSONObject> dataList);
}
