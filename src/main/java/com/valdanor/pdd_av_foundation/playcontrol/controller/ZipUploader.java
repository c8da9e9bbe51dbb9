package com.valdanor.pdd_av_foundation.playcontrol.controller;

/**
 * The play settings a controller has been given through its parameter calls, kept so they can be
 * read back or applied again to the core player.
 */
public class ZipUploader {
    public int renderType;
    public boolean renderBeforeStart;
    public long audioFadedInTime;
    public boolean accurateSeek;
    public boolean errorHandlerEnabled;
    public int audioFocusType;
    public boolean renderFstFrameWhenStop;
    public int audioFocusPriority;
    public boolean audioFocusLowestOwner;
    public int renderHeightFromTop;
    public String userAgent;
    public String encryptVideoRc4Key;
    public int encryptVideoType;
    public boolean needAvRawData;
    public float leftVolume;
    public float rightVolume;
    public boolean fastOpen;
    public boolean cacheCallbackOption;
}
