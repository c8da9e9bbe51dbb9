/*
 * Generic over request and response types; IrisDownloadService instantiates an implementation
 * reflectively with DownloadRequest and DownloadResponse and forwards every call to it.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

/**
 * 按id管理下载任务：新建、恢复、移除、查询与调整优先级。
 */
public interface CallerManager<Request, Response> {

    DownloadCaller<Response> newCaller(Request request);

    boolean resume(String id, DownloadCallback<Response> callback);

    void remove(String id);

    CallerInfo getCallerInfo(String key);

    boolean updatePriority(String downloadId, int newPriority);

}
