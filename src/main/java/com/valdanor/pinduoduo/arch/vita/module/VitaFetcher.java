/*
 * Declares the component fetch contract: requests come in through fetch, download outcomes come
 * back through onCompDownload, and callers query per-component immediacy and priority by name.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;

public interface VitaFetcher {
    void fetch(final FetchRequestInfo info);

    void onCompDownload(final CompDownloadInfo info, boolean isSuccess, boolean isFullComp, String msg);

    void setDownloadImmediately(String compName, boolean isRight);

    boolean getDownloadImmediately(String compName);

    int getDownloadPriority(String compName);
}
