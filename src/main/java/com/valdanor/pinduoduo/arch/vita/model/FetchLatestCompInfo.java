/*
 * Bundles the arguments of one fetch request (component ids, bizType, a listener, an immediate
 * flag and a download priority) and stamps the bundle with its creation time.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import com.valdanor.pinduoduo.arch.vita.IFetcherListener;

import java.util.List;

public class FetchLatestCompInfo {

    public List<String> compIdList;

    public String bizType;

    public IFetcherListener listener;

    public boolean immediate;

    public long currentTime;

    public int downloadPriority;

    public FetchLatestCompInfo(List<String> compIdList, String bizType, IFetcherListener listener, boolean immediate, int downloadPriority) {
        this.compIdList = compIdList;
        this.bizType = bizType;
        this.listener = listener;
        this.immediate = immediate;
        // Wall-clock milliseconds taken at construction, not supplied by the caller.
        this.currentTime = System.currentTimeMillis();
        this.downloadPriority = downloadPriority;
    }
}
