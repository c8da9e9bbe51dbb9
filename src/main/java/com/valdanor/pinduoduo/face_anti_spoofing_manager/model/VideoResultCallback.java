/*
 * Receives a pass/fail flag; BaseModel sends false on HTTP errors or null replies.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

public interface VideoResultCallback {
    void onResult(boolean success);
}
