/*
 * Receives byte-count progress updates and the finished download's response.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

public interface DownloadCallback<Response> {

    void onCompleted(Response response);

    void onProgress(long currentBytes, long totalBytes);
}
