/*
 * Receives the outcome of a permission request; onResultInfo optionally also receives request
 * details.
 */
package com.valdanor.pinduoduo.permission.scene_manager;

public interface PermissionCallback {
    void onResult(boolean result);

    default void onResultInfo(boolean result, PermissionRequestInfo info) {

    }
}
