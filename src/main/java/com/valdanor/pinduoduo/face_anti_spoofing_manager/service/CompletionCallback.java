/*
 * Single-method callback signalling that an operation has finished.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.service;

public interface CompletionCallback {
    void onFinish();
}
