/*
 * Receives the push_data object of pushes dispatched by push type.
 */
package com.valdanor.pinduoduo.datasdk.sync;

import com.google.gson.JsonObject;

public interface SyncCallback {
    void onData(JsonObject data);
}
