/*
 * Download lifecycle callbacks whose default bodies do nothing, so an implementer overrides only
 * the events it needs, as the report listener does with failure.
 */
package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

public interface VitaDownloadListener {

    default void onStartDownLoad(RemoteComponentInfo remoteComponentInfo) {

    }

    default void onDownLoadSuccess(RemoteComponentInfo remoteComponentInfo) {

    }

    default void onDownloadFailure(RemoteComponentInfo remoteComponentInfo, int downloadError) {

    }

}
