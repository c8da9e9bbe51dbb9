/*
 * Patch and download outcome callbacks, all with empty defaults, so implementers override only
 * what they need.
 */
package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

/**
 * 补丁下载回调
 */
public interface PatchListener {
    default void onPatchSuccess(RemoteComponentInfo remoteComponentInfo) {
    }

    default void onDownloadSuccess(RemoteComponentInfo remoteComponentInfo) {
    }

    default void onPatchFailure(RemoteComponentInfo remoteComponentInfo, int errorCode) {
    }
}
