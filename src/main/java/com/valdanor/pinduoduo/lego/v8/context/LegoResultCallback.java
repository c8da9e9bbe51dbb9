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
}
