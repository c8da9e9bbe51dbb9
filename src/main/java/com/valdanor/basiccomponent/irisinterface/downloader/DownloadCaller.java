/*
 * Handle returned by CallerManager.newCaller for one request; startWithCallback returns a string.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

/**
 * 下载调用方：绑定回调后启动任务，并可查询任务信息。
 */
public interface DownloadCaller<Response> {

    String startWithCallback(DownloadCallback<Response> callback);

    CallerInfo getTask();

}
