/*
 * Holds player option values as fields with preset defaults, plus an optional list of extra
 * PlayerOption entries, and hands them back through getters. Callers start from the constructor or
 * one of the two static factories, change values through setters, then read them back; nothing
 * here builds a further object. Some setters return the builder and others return void, so a call
 * chain must end at a void setter. The extra list is created on the first add call and is shared
 * with anyone who calls getExtraOptionList.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import java.util.ArrayList;
import java.util.List;

public class PlayerProtocolBuilder {

    public static final String ANALYZE_DURATION = "analyzeduration";
    public static final String ANALYZE_MAX_DURATION = "analyzemaxduration";
    public static final String DNS_CACHE_CLEAR = "dns_cache_clear";
    public static final String FRAME_DROP = "framedrop";
    public static final String MAX_FPS = "max-fps";
    public static final String MEDIA_CODEC = "mediacodec";
    public static final String MEDIA_CODEC_MPEG4 = "mediacodec_mpeg4";
    public static final String OPENSLES = "opensles";
    public static final String PLAY_BACK_MAX_RATE = "adjust_playback_rate_max_rate";
    public static final String PLAY_BACK_MAX_TOLERANCE_LANTENCY = "max_tolreance_lantency";
    public static final String PLAY_BACK_MIN_RATE = "adjust_playback_rate_min_rate";
    public static final String PLAY_BACK_RATE_INTERVAL = "adjust_playback_rate_interval";
    public static final String RECONNECT = "reconnect";
    public static final String SKIP_LOOP_FILTER = "skip_loop_filter";
    public static final String START_ON_PREPARED = "start-on-prepared";
    public static final String TIME_OUT = "timeout";

    /**
     * The four playback-rate fields are not set in the constructor, so they stay 0 (or 0.0f) until
     * their setters run.
     */
    private float playBackMaxRate;
    private float playBackMinRate;
    private int PlayBackMaxToleranceLantency;
    private int PlayBackRateInterval;
    private long analyzeDuration;
    private long analyzeMaxDuration;
    private int dnsCacheClear;
    private int frameDrop;
    private int logLevel;
    private int maxFPS;
    private int mediaCodec;
    private int mediaCodecMpeg4;
    private int opensles;
    private int reconnect;
    private int skipLoopFilter;
    private int startOnPrepared;
    private long timeout;
    /**
     * Stays null until an add method runs; entries keep insertion order and duplicates are kept.
     */
    private List<PlayerOption> mExtraOptionList;

    /**
     * Sets the defaults every factory starts from; a field not listed here keeps the Java default
     * of zero.
     */
    public PlayerProtocolBuilder() {
        logLevel = 8;
        mediaCodec = 0;
        opensles = 0;
        frameDrop = 5;
        maxFPS = 32;
        timeout = 10000000L;
        reconnect = 1;
        skipLoopFilter = 1;
        dnsCacheClear = 1;
        analyzeDuration = 1L;
        analyzeMaxDuration = 100L;
        startOnPrepared = 0;
        mediaCodecMpeg4 = -1;
    }

    /**
     * Returns a fresh builder with the constructor defaults; each call gives a separate instance,
     * so changes to one never reach later calls.
     */
    public static PlayerProtocolBuilder getDefaultTronConfig() {
        return new PlayerProtocolBuilder();
    }

    /**
     * Same defaults as the constructor except the timeout, which is halved from 10000000 to
     * 5000000.
     */
    public static PlayerProtocolBuilder getLiveConfig() {
        PlayerProtocolBuilder builder = new PlayerProtocolBuilder();
        builder.setTimeout(5000000);
        return builder;
    }

    /**
     * A null list is ignored and leaves the extra list as it was, even if it is still null;
     * otherwise all entries are appended after the existing ones.
     */
    public PlayerProtocolBuilder addAllOpt(List<PlayerOption> list) {
        if (list == null) {
            return this;
        }
        if (mExtraOptionList == null) {
            mExtraOptionList = new ArrayList<>();
        }

        mExtraOptionList.addAll(list);
        return this;
    }

    /**
     * Both single-entry adders build the option with the key first and the category second, the
     * reverse of this method's parameter order.
     */
    public PlayerProtocolBuilder addLongValOpt(int category, String key, long value) {
        if (mExtraOptionList == null) {
            mExtraOptionList = new ArrayList<>();
        }
        mExtraOptionList.add(new PlayerOption(key, category, value));
        return this;
    }

    /**
     * Same lazy list creation as addLongValOpt, storing a string value instead of a long.
     */
    public PlayerProtocolBuilder addStringValOpt(int category, String key, String value) {
        if (mExtraOptionList == null) {
            mExtraOptionList = new ArrayList<>();
        }
        mExtraOptionList.add(new PlayerOption(key, category, value));
        return this;
    }

    public long getAnalyzeDuration() {
        return analyzeDuration;
    }

    public long getAnalyzeMaxDuration() {
        return analyzeMaxDuration;
    }

    public int getDnsCacheClear() {
        return dnsCacheClear;
    }

    /**
     * Returns null if no add method has run; otherwise returns the builder's own list, so changes
     * the caller makes show up in later reads.
     */
    public List<PlayerOption> getExtraOptionList() {
        return mExtraOptionList;
    }

    public int getFrameDrop() {
        return frameDrop;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public int getMaxFPS() {
        return maxFPS;
    }

    public int getMediaCodec() {
        return mediaCodec;
    }

    public int getMediaCodecMpeg4() {
        return mediaCodecMpeg4;
    }

    public int getOpensles() {
        return opensles;
    }

    public float getPlayBackMaxRate() {
        return playBackMaxRate;
    }

    public int getPlayBackMaxToleranceLantency() {
        return PlayBackMaxToleranceLantency;
    }

    public float getPlayBackMinRate() {
        return playBackMinRate;
    }

    public int getPlayBackRateInterval() {
        return PlayBackRateInterval;
    }

    public int getReconnect() {
        return reconnect;
    }

    public int getSkipLoopFilter() {
        return skipLoopFilter;
    }

    public int getStartOnPrepared() {
        return startOnPrepared;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setAnalyzeDuration(long value) {
        analyzeDuration = value;
    }

    public void setAnalyzeMaxDuration(long value) {
        analyzeMaxDuration = value;
    }

    public void setDnsCacheClear(int value) {
        dnsCacheClear = value;
    }

    public PlayerProtocolBuilder setFrameDrop(int value) {
        frameDrop = value;
        return this;
    }

    public PlayerProtocolBuilder setLogLevel(int value) {
        logLevel = value;
        return this;
    }

    public PlayerProtocolBuilder setMaxFPS(int value) {
        maxFPS = value;
        return this;
    }

    public PlayerProtocolBuilder setMediaCodec(int value) {
        mediaCodec = value;
        return this;
    }

    public void setMediaCodecMpeg4(int value) {
        mediaCodecMpeg4 = value;
    }

    public PlayerProtocolBuilder setOpensles(int value) {
        opensles = value;
        return this;
    }

    public void setPlayBackMaxRate(float value) {
        playBackMaxRate = value;
    }

    public void setPlayBackMaxToleranceLantency(int value) {
        PlayBackMaxToleranceLantency = value;
    }

    public void setPlayBackMinRate(float value) {
        playBackMinRate = value;
    }

    public void setPlayBackRateInterval(int value) {
        PlayBackRateInterval = value;
    }

    public PlayerProtocolBuilder setReconnect(int value) {
        reconnect = value;
        return this;
    }

    public void setSkipLoopFilter(int value) {
        skipLoopFilter = value;
    }

    public void setStartOnPrepared(int value) {
        startOnPrepared = value;
    }

    public PlayerProtocolBuilder setTimeout(long value) {
        timeout = value;
        return this;
    }
}
