package com.valdanor.pinduoduo.arch.vita.listener;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

/**
 * 下载回调
 */
public interface DownloadListener2 {
    /**
     * 开始下载某个组件的某个版本时回调
     * @param remoteComponentInfo 远端的组合信息
     */
    default void onDownloadStart(RemoteComponentInfo remoteComponentInfo) {
    }

    /**
     * 下载完成后回调
     * @param remoteComponentInfo 远端的组合信息
     */
    default void onDownloadFinish(RemoteComponentInfo remoteComponentInfo) {
    }

    /**
     * 下载失败后回调
     * @param errorCode 失败码
     */
    default void onDownloadFailure(RemoteComponentInfo remoteComponentInfo, int errorCode) {
    }
}
