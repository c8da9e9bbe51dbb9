/*
 * Listener that ignores completion and error codes and only keeps the last JSON object it received
 * in a public field.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import com.valdanor.pinduoduo.lego.view.LegoEventListener;

import org.json.JSONObject;

public class EmptyLegoListener implements LegoEventListener {

    public JSONObject json;

    @Override
    public void onComplete(boolean success, String url) {

    }

    @Override
    public void onJsonReceived(JSONObject json) {
        this.json = json;
    }

    @Override
    public void onErrorCode(int error) {
    }
}
