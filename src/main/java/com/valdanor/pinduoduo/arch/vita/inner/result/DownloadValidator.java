/*
 * Pairs a component's download info with its downloader response, timestamps the pair when it is
 * built, and checks whether a later result still matches that response.
 */
package com.valdanor.pinduoduo.arch.vita.inner.result;

import android.text.TextUtils;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;

public class DownloadValidator {
    public final CompDownloadInfo compInfo;
    public final DownloadResponse downloader;
    public final long createdAt;

    public DownloadValidator(CompDownloadInfo compInfo, DownloadResponse downloader) {
        this.compInfo = compInfo;
        this.downloader = downloader;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * True only when localPath is non-empty, result equals the response id, localPath equals the
     * response URL, and less than 300000 ms have passed since construction. A check at 299999 ms
     * passes; one at 300000 ms fails.
     */
    public boolean isValid(String result, String localPath) {
        return !TextUtils.isEmpty(localPath)
            && TextUtils.equals(result, downloader.getId())
            && TextUtils.equals(localPath, downloader.getUrl())
            && System.currentTimeMillis() - this.createdAt < (1000 * 60 * 5);
    }
}
