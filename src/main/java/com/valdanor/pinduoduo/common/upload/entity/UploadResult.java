/*
 * Holder for an upload response's raw bytes, parsed JSON and success flag. Only getters are shown,
 * so the values read back as null, null and false unless filled by other means.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import org.json.JSONObject;

public class UploadResult {
    public UploadResult() {
    }

    private byte[] data;
    private JSONObject json;
    private boolean success;

    public byte[] getData() {
        return data;
    }

    public JSONObject getJson() {
        return json;
    }

    public boolean isSuccess() {
        return success;
    }
}
