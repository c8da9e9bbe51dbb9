package com.valdanor.pinduoduo.lego.v8.context;

/**
 * The times (epoch milliseconds, or durations in milliseconds) one lego page's load records on its
 * way from the template lookup to the first frame, read back when the page's load is reported.
 */
public class LegoResultCallback {
    // template lookup and load
    public long memoryLookupStart;
    public long fileLookupStart;
    public long vitaLookupStart;
    public long comparisonStart;
    public long resLoadStart;
    public long resLoadEnd;
    public long requestStartTime;
    /** 1 when a preloaded cs file was there for the request. */
    public float hasCsPreload;
    /** 1 when the request was answered from the preloaded cs file. */
    public float csHitRatio;

    // script VM and template evaluation
    public long vmInitStart;
    public long vmInitEnd;
    public long startTime;
    public long parseEndTime;
    public long executeStartTime;
    public long endTime;

    // render durations
    public long tag2Time;
    public long transformTime;
    public long execTime;
    public long layoutTime;
    public long applyPatchTime;
    public long enableRenderTime;
    public long sliceDrainTime;
    public long renderTime;
    public long firstFrameTime;
    public long totalTime;

    // the page's index, render and domReady phases (InternalLegoView.renderWithData/executeNode)
    public long indexStartTime;
    public long indexEndTime;
    public long renderStartTime;
    public long renderEndTime;
    public long domReadyStartTime;
    public long domReadyEndTime;

    // the container's load (LegoV8LoadManager, LegoViewContainer, LegoV8ContainerFragment, LegoPageTracker)
    public long mainTaskTime;
    public long preTaskTime;
    public long getConfigTime;
    public long vitaReadCost;
    public long configStartTime;
    public long responseTime;
    public long loadStartTime;
    public long expireTime;
    public int pageState;
    public long vmStartElapsed;
    public long elParseCost;
    public long evalEndElapsed;
    public long onResLoadEndElapsed;
    public long renderCost;
    public long onLoadStart;
    public long onLoadEnd;
    public long setDataStartTime;
    public long setDataEndTime;
    public long commitTime;

    // the LDS (template + data) load (app_lego/v8/preload/LdsHolder)
    public long ldsStartTime;
    public long ssrVersionTime;
    public long cacheStartTime;
    public long cacheElapsedStart;
    public long cacheReadStart;
    public long cacheReadEnd;
    public long elapsedStart;
    public long elapsedCost;
    public long endLdsTime;
    public long dataReadyTime;
    public long bundleAcquireTime;
    public long errorTime;
    public long errorEndTime;
}
