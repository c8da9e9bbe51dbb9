/*
 * Patch lifecycle callbacks with empty defaults, so an implementer such as the report listener can
 * override just success and failure.
 */
package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

public interface VitaPatchListener {

    default void onStartPatch(RemoteComponentInfo remoteComponentInfo) {

    }

    default void onPatchSuccess(RemoteComponentInfo remoteComponentInfo) {
    }

    default void onPatchFailure(RemoteComponentInfo remoteComponentInfo, int errorCode) {

    }
}
