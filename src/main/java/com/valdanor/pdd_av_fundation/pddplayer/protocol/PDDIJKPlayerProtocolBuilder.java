/*
 * Holds the settings for an ijk player protocol: typed fields with fixed defaults, plus a lazily
 * created list of extra PlayerOption entries. getDefaultIJKConfig and getLiveConfig each create a
 * fresh instance, the live one with a shorter timeout, and PDDProtocolController appends
 * configured options through addAllOpt. Only some setters return this for chaining; the rest
 * return void, so a chain must end at them.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import java.util.ArrayList;
import java.util.List;

public class PDDIJKPlayerProtocolBuilder {
    /**
     * String option names, one for each tunable field below except the log level.
     */
    public static final String MEDIA_CODEC = "mediacodec";
    public static final String MEDIA_CODEC_MPEG4 = "mediacodec_mpeg4";
    public static final String OPENSLES = "opensles";
    public static final String FRAME_DROP = "framedrop";
    public static final String MAX_FPS = "max-fps";
    public static final String TIME_OUT = "timeout";
    public static final String RECONNECT = "reconnect";
    public static final String SKIP_LOOP_FILTER = "skip_loop_filter";
    public static final String DNS_CACHE_CLEAR = "dns_cache_clear";
    public static final String ANALYZE_DURATION = "analyzeduration";
    public static final String ANALYZE_MAX_DURATION = "analyzemaxduration";
    public static final String START_ON_PREPARED = "start-on-prepared";
    public static final String PLAY_BACK_MIN_RATE = "adjust_playback_rate_min_rate";
    public static final String PLAY_BACK_MAX_RATE = "adjust_playback_rate_max_rate";
    public static final String PLAY_BACK_RATE_INTERVAL = "adjust_playback_rate_interval";
    public static final String PLAY_BACK_MAX_TOLERANCE_LANTENCY = "max_tolreance_lantency";
    /**
     * The four playback-rate fields have no initializer, so they stay 0 until set.
     */
    private float playBackMinRate;
    private float playBackMaxRate;
    private int PlayBackMaxToleranceLantency;
    private int PlayBackRateInterval;
    /**
     * These defaults apply to every fresh instance; for the live config only timeout differs
     * (10000000 here, 5000000 there).
     */
    private int logLevel = 8;
    private int mediaCodec = 0;
    private int opensles = 0;
    private int frameDrop = 5;
    private int maxFPS = 32;
    private long timeout = 10000000L;
    private int reconnect = 1;
    private int skipLoopFilter = 1;
    private int dnsCacheClear = 1;
    private long analyzeDuration = 1;
    private long analyzeMaxDuration = 100;
    private int startOnPrepared = 0; //是否自动播放
    /**
     * Starts at -1, unlike the other integer flags that start at 0 or higher.
     */
    private int mediaCodecMpeg4 = -1;

    /**
     * Null until the first add call; options are appended in call order with no duplicate check,
     * so one name can appear more than once.
     */
    private List<PlayerOption> mExtraOptionList;


    /**
     * Returns a new instance on each call, so a caller can mutate it without affecting others.
     */
    public static PDDIJKPlayerProtocolBuilder getDefaultIJKConfig(){
        return new PDDIJKPlayerProtocolBuilder();
    }

    /**
     * Same defaults as getDefaultIJKConfig except the timeout, lowered from 10000000 to 5000000.
     */
    public static PDDIJKPlayerProtocolBuilder getLiveConfig(){
        PDDIJKPlayerProtocolBuilder mBuilder = new PDDIJKPlayerProtocolBuilder();
        mBuilder.setTimeout(5000000);
        return mBuilder;
    }

    public int getMediaCodec() {
        return mediaCodec;
    }

    public PDDIJKPlayerProtocolBuilder setMediaCodec(int mediaCodec) {
        this.mediaCodec = mediaCodec;
        return this;
    }

    public int getOpensles() {
        return opensles;
    }

    public PDDIJKPlayerProtocolBuilder setOpensles(int opensles) {
        this.opensles = opensles;
        return this;
    }

    public int getFrameDrop() {
        return frameDrop;
    }

    public PDDIJKPlayerProtocolBuilder setFrameDrop(int frameDrop) {
        this.frameDrop = frameDrop;
        return this;
    }

    public int getMaxFPS() {
        return maxFPS;
    }

    public PDDIJKPlayerProtocolBuilder setMaxFPS(int maxFPS) {
        this.maxFPS = maxFPS;
        return this;
    }

    public long getTimeout() {
        return timeout;
    }

    public PDDIJKPlayerProtocolBuilder setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public int getReconnect() {
        return reconnect;
    }

    public PDDIJKPlayerProtocolBuilder setReconnect(int reconnect) {
        this.reconnect = reconnect;
        return this;
    }

    public int getSkipLoopFilter() {
        return skipLoopFilter;
    }

    /**
     * This setter and those after it return void, except setLogLevel, which chains.
     */
    public void setSkipLoopFilter(int skipLoopFilter) {
        this.skipLoopFilter = skipLoopFilter;
    }

    public int getDnsCacheClear() {
        return dnsCacheClear;
    }

    public void setDnsCacheClear(int dnsCacheClear) {
        this.dnsCacheClear = dnsCacheClear;
    }

    public long getAnalyzeDuration() {
        return analyzeDuration;
    }

    public void setAnalyzeDuration(long analyzeDuration) {
        this.analyzeDuration = analyzeDuration;
    }

    public long getAnalyzeMaxDuration() {
        return analyzeMaxDuration;
    }

    public void setAnalyzeMaxDuration(long analyzeMaxDuration) {
        this.analyzeMaxDuration = analyzeMaxDuration;
    }

    public int getStartOnPrepared() {
        return startOnPrepared;
    }

    public void setStartOnPrepared(int startOnPrepared) {
        this.startOnPrepared = startOnPrepared;
    }

    public int getMediaCodecMpeg4() {
        return mediaCodecMpeg4;
    }

    public void setMediaCodecMpeg4(int mediaCodecMpeg4) {
        this.mediaCodecMpeg4 = mediaCodecMpeg4;
    }

    /**
     * PlayerOption takes the name first and the category second, the reverse of this method's
     * parameter order.
     */
    public PDDIJKPlayerProtocolBuilder addLongValOpt(int category, String name, long value){
        if(mExtraOptionList == null){
            mExtraOptionList = new ArrayList<>();
        }

        mExtraOptionList.add(new PlayerOption(name, category, value));
        return this;
    }

    /**
     * String-valued variant with the same lazy list creation and append order as addLongValOpt.
     */
    public PDDIJKPlayerProtocolBuilder addStringValOpt(int category, String name, String value){
        if(mExtraOptionList == null){
            mExtraOptionList = new ArrayList<>();
        }
        mExtraOptionList.add(new PlayerOption(name, category, value));
        return this;
    }

    /**
     * A null list is ignored. Options are appended, not merged, so an option already added stays
     * and the new one follows it.
     */
    public PDDIJKPlayerProtocolBuilder addAllOpt(List<PlayerOption> options){
        if(options == null){
            return this;
        }
        if(mExtraOptionList == null){
            mExtraOptionList = new ArrayList<>();
        }
        mExtraOptionList.addAll(options);
        return this;
    }

    /**
     * Returns the internal list itself, or null if no option was ever added; callers must check
     * for null, and their changes alter this builder.
     */
    public List<PlayerOption> getExtraOptionList(){
        return mExtraOptionList;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public PDDIJKPlayerProtocolBuilder setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public void setPlayBackMaxRate(float playBackMaxRate) {
        this.playBackMaxRate = playBackMaxRate;
    }

    public void setPlayBackMinRate(float playBackMinRate) {
        this.playBackMinRate = playBackMinRate;
    }

    public void setPlayBackMaxToleranceLantency(int playBackMaxToleranceLantency) {
        PlayBackMaxToleranceLantency = playBackMaxToleranceLantency;
    }

    public void setPlayBackRateInterval(int playBackRateInterval) {
        PlayBackRateInterval = playBackRateInterval;
    }

    public float getPlayBackMinRate() {
        return playBackMinRate;
    }

    public float getPlayBackMaxRate() {
        return playBackMaxRate;
    }

    public int getPlayBackMaxToleranceLantency() {
        return PlayBackMaxToleranceLantency;
    }

    public int getPlayBackRateInterval() {
        return PlayBackRateInterval;
    }
}
