/*
 * Callback that receives each queued ReUploadItem whose type it is registered for.
 */
package com.valdanor.station.biztools.reupload;

/**
 * 补投接口
 */
public interface ReUploadExecutor {
    void excute(ReUploadItem item);
}
