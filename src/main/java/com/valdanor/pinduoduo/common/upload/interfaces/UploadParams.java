/*
 * Gives the settings for one upload: a DNS resolver (returned by getRequestBody), signing data,
 * hosts, environment, file path, a stats listener, parallel and signature switches, and a retry
 * count.
 */
package com.valdanor.pinduoduo.common.upload.interfaces;

import com.valdanor.pinduoduo.common.upload.types.UploadTypes;

import okhttp3.Dns;

public interface UploadParams {
    Dns getRequestBody();

    String getSignId();

    String getUploadHost();

    UploadTypes.UploadEnvironment getEnvironment();

    String getSignTime();

    String getLastModified();

    String getFilePath();

    UploadStatListener getListener();

    boolean isParallel();

    boolean isUsingSignature();

    HostProvider getHostProvider();

    int getRetryCount();
}
