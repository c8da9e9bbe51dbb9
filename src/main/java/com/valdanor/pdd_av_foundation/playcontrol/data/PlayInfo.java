/*
 * Holds one play request: page, business, show and room ids; four lists of candidate streams
 * (H.264 and H.265, each for regular and RTC delivery); decoder and playback flags; and trace and
 * session values. Instances come only from the nested Builder. Its build copies the builder's
 * current fields into a new PlayInfo and keeps the builder itself for getBuilder. PlayInfo has no
 * setters, so its own fields stay as copied. The stream lists, however, are the same list objects
 * handed to the Builder.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlayInfo {

    /**
     * getBuilder returns this same object. A setter called on it later changes the builder's field
     * but not the value already copied into this PlayInfo.
     */
    private Builder builder;
    private int selectType;
    private String pageFromId, businessId, subBusinessId;
    private String showId, roomId;
    private String remotePlayInfo;
    private List<BitStream> h264Urls, h265Urls, h264RtcUrls, h265RtcUrls;
    /**
     * useX also serves as the software H.264 flag: isUseSwH264 and isUseX read the same field.
     */
    private boolean fastOpenUrl, useHwH265, useSwH265, autoPlay, muted, useX, useRtc, useAbr, coproductionMode, allowH265, allowH265Bk, useFlv, preload;
    private List<String> extraStrings;
    private String businessContext, videoRatio;
    private long extraLong;
    private Map<String, Object> extraParams;
    /**
     * The constructor overwrites both initial values with the builder's, and the builder starts
     * each at -1.
     */
    private int retryCount, urlIndex = -1;
    private String traceId, sessionId;
    private boolean smallWindow;
    private int bitrateLevel;
    // from the play info JSON: the recommend info, and the network type when the url was got (-1: not known)
    private String recommendInfo;
    private int networkType = -1;

    /**
     * Copies builder fields one by one; fields with no Builder setter (fastOpenUrl, preload,
     * extraParams, coproductionMode, the H.265 allowances, businessContext and similar) stay at
     * their Builder defaults, so false, 0 or null.
     */
    private PlayInfo(Builder builder) {
        this.builder = builder;
        this.selectType = builder.selectType;
        this.showId = builder.showId;
        this.roomId = builder.roomId;
        this.pageFromId = builder.pageFromId;
        this.businessId = builder.businessId;
        this.subBusinessId = builder.subBusinessId;
        this.smallWindow = builder.smallWindow;
        // The four list references are stored as given, not copied. A list is null when its setter
        // was never called; getAllUrls and describeUrls both allow for that.
        this.h264Urls = builder.h264Urls;
        this.h265Urls = builder.h265Urls;
        this.h264RtcUrls = builder.h264RtcUrls;
        this.h265RtcUrls = builder.h265RtcUrls;
        this.useHwH265 = builder.useHwH265;
        this.useSwH265 = builder.useSwH265;
        this.useRtc = builder.useRtc;
        this.useAbr = builder.useAbr;
        this.coproductionMode = builder.coproductionMode;
        this.allowH265 = builder.allowH265;
        this.allowH265Bk = builder.allowH265Bk;
        this.useFlv = builder.useFlv;
        this.extraStrings = builder.extraStrings;
        this.businessContext = builder.businessContext;
        this.preload = builder.preload;
        this.extraLong = builder.extraLong;
        this.extraParams = builder.extraParams;
        this.retryCount = builder.retryCount;
        this.urlIndex = builder.urlIndex;
        this.fastOpenUrl = builder.fastOpenUrl;
        this.videoRatio = builder.videoRatio;
        this.remotePlayInfo = builder.remotePlayInfo;
        this.autoPlay = builder.autoPlay;
        this.muted = builder.muted;
        this.useX = builder.useX;
        this.bitrateLevel = builder.bitrateLevel;
        this.traceId = builder.traceId;
        this.sessionId = builder.sessionId;
        this.recommendInfo = builder.recommendInfo;
        this.networkType = builder.networkType;
    }

    /**
     * Builds the list text for toString. A null list gives null and an empty list gives "size =
     * 0". Otherwise each play URL is followed by ';', so two streams give "u1;u2;".
     */
    private String describeUrls(List<BitStream> urls) {
        if (urls == null) return null;

        if (NullSafeOps.safeListSize(urls) == 0) {
            return "size = 0";
        }

        StringBuilder stringBuilder = new StringBuilder();
        Iterator iterator = NullSafeOps.safeIterator(urls);
        while (iterator.hasNext()) {
            BitStream stream = (BitStream) iterator.next();
            stringBuilder.append(stream.getPlayUrl());
            stringBuilder.append(';');
        }
        return stringBuilder.toString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getBitrateLevel() {
        return bitrateLevel;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRecommendInfo() {
        return recommendInfo;
    }

    public int getNetworkType() {
        return networkType;
    }

    public Builder getBuilder() {
        return builder;
    }

    public int getSelectType() {
        return selectType;
    }

    public String getShowId() {
        return showId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getPageFromId() {
        return pageFromId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getSubBusinessId() {
        return subBusinessId;
    }

    public boolean isSmallWindow() {
        return smallWindow;
    }

    public List<BitStream> getH264Urls() {
        return h264Urls;
    }

    /**
     * Concatenates into a new ArrayList in the fixed order H.264, H.265, H.264 RTC, H.265 RTC,
     * skipping null lists and keeping duplicates. The result is never null, and changing it leaves
     * the stored lists as they were, though the BitStream elements are shared.
     */
    public List<BitStream> getAllUrls() {
        List<BitStream> allStreamsTmp = new ArrayList<>();
        if (h264Urls != null) {
            allStreamsTmp.addAll(h264Urls);
        }
        if (h265Urls != null) {
            allStreamsTmp.addAll(h265Urls);
        }
        if (h264RtcUrls != null) {
            allStreamsTmp.addAll(h264RtcUrls);
        }
        if (h265RtcUrls != null) {
            allStreamsTmp.addAll(h265RtcUrls);
        }
        return allStreamsTmp;
    }

    public List<BitStream> getH265Urls() {
        return h265Urls;
    }

    public List<BitStream> getH264RtcUrls() {
        return h264RtcUrls;
    }

    public List<BitStream> getH265RtcUrls() {
        return h265RtcUrls;
    }

    public boolean isUseHwH265() {
        return useHwH265;
    }

    public boolean isUseSwH265() {
        return useSwH265;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isUseX() {
        return useX;
    }

    public boolean isUseRtc() {
        return useRtc;
    }

    public boolean isUseAbr() {
        return useAbr;
    }

    /**
     * Set when an RTC play failed and is played again from its FLV stream (RtcErrorManager).
     */
    public boolean isUseFlv() {
        return useFlv;
    }

    /**
     * Software H.264 decoding: the same flag as isUseX, which PlayDataHandler reads as soft AVC.
     */
    public boolean isUseSwH264() {
        return useX;
    }

    public boolean isCoproductionMode() {
        return coproductionMode;
    }

    public boolean isAllowH265() {
        return allowH265;
    }

    public boolean isAllowH265Bk() {
        return allowH265Bk;
    }

    public String getBusinessContext() {
        return businessContext;
    }

    /**
     * A play's feed is its show, and its author the room the show streams from.
     */
    public String getFeedId() {
        return showId;
    }

    public String getAuthorId() {
        return roomId;
    }

    @Override
    public String toString() {
        // Multi-line dump for logs. Stream lists go through describeUrls. Flags such as autoPlay,
        // muted and useAbr, and the trace and session ids, are not printed.
        return "{" +
                "\n\tpageFromId:" + getPageFromId() +
                "\n\tshowId:" + getShowId() +
                "\n\troomId:" + getRoomId() +
                "\n\tbusinessId:" + getBusinessId() +
                "\n\tsubBusinessId:" + getSubBusinessId() +
                "\n\th264UrlList:" + describeUrls(getH264Urls()) +
                "\n\th265UrlList:" + describeUrls(getH265Urls()) +
                "\n\th264RtcList:" + describeUrls(getH264RtcUrls()) +
                "\n\th265RtcList:" + describeUrls(getH265RtcUrls()) +
                "\n\tuseRtc:" + isUseRtc() +
                "\n\tuseHwH265:" + isUseHwH265() +
                "\n\tuseSwH265:" + isUseSwH265() +
                "\n\tisSmallWindow:" + isSmallWindow() +
                "\n\tisFastOpenUrl:" + isFastOpenUrl() +
                "\n\tremotePlayInfo:" + getRemotePlayInfo() +
                "\n}";
    }

    public boolean isPreload() {
        return preload;
    }

    public int getRetryCount() {
        // -1 unless setRetryCount was called, since the Builder starts it at -1.
        return retryCount;
    }

    public int getUrlIndex() {
        return urlIndex;
    }

    public boolean isFastOpenUrl() {
        return fastOpenUrl;
    }

    public String getVideoRatio() {
        return videoRatio;
    }

    public String getRemotePlayInfo() {
        return remotePlayInfo;
    }

    /**
     * Collects values through chainable setters that each return this. Defaults: businessId
     * "UNSET", subBusinessId the DEFAULT_NONE scene name, retryCount, urlIndex and networkType -1;
     * every other field false, 0 or null.
     */
    public static class Builder {

        private int selectType;
        private String showId;
        private String roomId;
        private String pageFromId;
        private String businessId = "UNSET";
        private String subBusinessId = PlayScenes.PageScene.DEFAULT_NONE.sceneName;
        private boolean smallWindow;
        private List<BitStream> h264Urls, h265Urls, h264RtcUrls, h265RtcUrls;
        private boolean useHwH265, useSwH265, autoPlay, muted, useX, useRtc, useAbr, coproductionMode, allowH265, allowH265Bk, useFlv;
        private List<String> extraStrings;
        private String businessContext;
        private boolean preload;
        private long extraLong;
        private int retryCount = -1, urlIndex = -1;
        private boolean fastOpenUrl;
        private String videoRatio, remotePlayInfo;
        private String traceId, sessionId;
        private Map<String, Object> extraParams;
        private int bitrateLevel;
        private String recommendInfo;
        private int networkType = -1;

        public Builder() {
        }

        public Builder setTraceId(String traceId) {
            this.traceId = traceId;
            return this;
        }

        public Builder setSelectType(int selectType) {
            this.selectType = selectType;
            return this;
        }

        public Builder setH264Urls(List<BitStream> urls) {
            this.h264Urls = urls;
            return this;
        }

        public Builder setH265Urls(List<BitStream> urls) {
            this.h265Urls = urls;
            return this;
        }

        public Builder setH264RtcUrls(List<BitStream> urls) {
            this.h264RtcUrls = urls;
            return this;
        }

        public Builder setH265RtcUrls(List<BitStream> urls) {
            this.h265RtcUrls = urls;
            return this;
        }

        public Builder setUseHwH265(boolean useHwH265) {
            this.useHwH265 = useHwH265;
            return this;
        }

        public Builder setUseSwH265(boolean useSwH265) {
            this.useSwH265 = useSwH265;
            return this;
        }

        public Builder setUseRtc(boolean useRtc) {
            this.useRtc = useRtc;
            return this;
        }

        public Builder setUseAbr(boolean useAbr) {
            this.useAbr = useAbr;
            return this;
        }

        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder setRemotePlayInfo(String remotePlayInfo) {
            this.remotePlayInfo = remotePlayInfo;
            return this;
        }

        public Builder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public Builder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        public Builder setUseX(boolean useX) {
            // setUseX and setUseSwH264 write the same field, so the later call wins:
            // setUseX(true).setUseSwH264(false) leaves it false.
            this.useX = useX;
            return this;
        }

        public Builder setUseFlv(boolean useFlv) {
            this.useFlv = useFlv;
            return this;
        }

        /**
         * H.264 on the hardware decoder: neither kind of H.265 nor software AVC.
         */
        public Builder setUseHwH264(boolean useHwH264) {
            // Only true clears the three flags; false leaves them as they are. Order of calls
            // matters: setUseHwH264(true) followed by setUseSwH265(true) ends with useSwH265 true.
            if (useHwH264) {
                this.useHwH265 = false;
                this.useSwH265 = false;
                this.useX = false;
            }
            return this;
        }

        public Builder setUseSwH264(boolean useSwH264) {
            this.useX = useSwH264;
            return this;
        }

        public Builder setBitrateLevel(int bitrateLevel) {
            this.bitrateLevel = bitrateLevel;
            return this;
        }

        public Builder setRecommendInfo(String recommendInfo) {
            this.recommendInfo = recommendInfo;
            return this;
        }

        public Builder setNetStatus(int networkType) {
            // Stored as networkType and read back through PlayInfo.getNetworkType. If this is
            // never called, the value stays -1.
            this.networkType = networkType;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public PlayInfo build() {
            // Each call makes a new PlayInfo from the builder's current values. Setter calls made
            // afterwards reach earlier PlayInfos only through the shared list objects.
            return new PlayInfo(this);
        }
    }

}
