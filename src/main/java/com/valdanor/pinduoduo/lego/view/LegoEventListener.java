package com.valdanor.pinduoduo.lego.view;

import org.json.JSONObject;

/**
 * Hears what a lego page reports while it loads and runs: its completion, error codes, the JSON
 * its script hands out, its progress and its end.
 */
public interface LegoEventListener {
    void onComplete(boolean success, String url);

    void onErrorCode(int error);

    default void onJsonReceived(JSONObject json) {
    }

    default void onProgress(int progress) {
    }

    default void onFinished() {
    }
}
