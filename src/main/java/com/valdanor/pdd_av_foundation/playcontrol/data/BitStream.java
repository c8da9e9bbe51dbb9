/*
 * Describes one selectable stream of a media source (its URL, resolution, bitrate, codec flags and
 * download metadata). It can only be created through the nested Builder, because the constructor
 * is private. The builder's setters fill mutable fields, build() copies them into a new BitStream,
 * and that stream keeps a reference to the builder that made it. Two streams are equal when their
 * width, height and bitrate match and their play URLs agree once the parameters named in
 * DetectParam are stripped. hashCode uses only the three numbers, so equal streams always hash
 * alike.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import android.text.TextUtils;

import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerUrlUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class BitStream {
    private boolean defaultStream;
    private String playUrl;
    private int width;
    private int height;
    private String spsPps;
    private boolean h265Stream;
    private boolean rtcStream;
    private int bitStreamId;
    private int firstFrameLength;
    private int bitrate;
    private String hostList;
    private String gear;
    private String infoHash;
    private int pieceLen;
    private long fileSize;
    /**
     * Holds the very Builder that produced this stream, not a copy. Later setter calls on it
     * change what getBuilder() returns, but never this stream's own fields.
     */
    private Builder mBuilder;
    private boolean isUserSelected;

    /**
     * Copies every builder value at build time, so a builder can be reused or changed afterwards
     * without affecting streams already built from it.
     */
    private BitStream(Builder builder) {
        this.mBuilder = builder;
        this.defaultStream = builder.defaultStream;
        this.playUrl = builder.playUrl;
        this.width = builder.width;
        this.height = builder.height;
        this.spsPps = builder.spsPps;
        this.h265Stream = builder.h265Stream;
        this.rtcStream = builder.rtcStream;
        this.bitStreamId = builder.bitStreamId;
        this.firstFrameLength = builder.firstFrameLength;
        this.bitrate = builder.bitrate;
        this.hostList = builder.hostList;
        this.gear = builder.gear;
        this.isUserSelected = builder.isUserSelected;
        this.infoHash = builder.infoHash;
        this.pieceLen = builder.pieceLen;
        this.fileSize = builder.fileSize;
    }

    /**
     * Returns true only when both URLs survive stripping and the two rebuilt URL strings are
     * identical text. It returns false when getNewUrlWithoutParams gives null for either URL, and
     * also when anything in the block throws; in that case the exception is only printed.
     */
    private boolean bitStreamEqualWithDetectParams(String aUrl, String bUrl) {
        boolean isEqual = false;
        try {
            // The name list is rebuilt from DetectParam on every call, so adding a constant to
            // that enum is enough to make this comparison ignore one more query parameter.
            List<String> aList = new ArrayList<>();
            for (DetectParam detectEnum : DetectParam.values()) {
                aList.add(detectEnum.paramName);
            }
            URL cleanAUrl = PlayerUrlUtils.getNewUrlWithoutParams(aUrl, aList);
            URL cleanBUrl = PlayerUrlUtils.getNewUrlWithoutParams(bUrl, aList);
            if (cleanAUrl != null && cleanBUrl != null) {
                isEqual = TextUtils.equals(cleanAUrl.toString(), cleanBUrl.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEqual;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass() rather than instanceof, which keeps the check symmetric; instances can
        // only come from Builder.build().
        if (o == null || getClass() != o.getClass()) return false;

        BitStream bitStream = (BitStream) o;

        String oldUrl = this.getPlayUrl();
        String inputUrl = bitStream.getPlayUrl();
        // Stays false when either URL is null, and the return condition below relies on that.
        boolean equal = false;
        if (oldUrl != null && inputUrl != null) {
            equal = bitStreamEqualWithDetectParams(oldUrl, inputUrl);
        }

        // The last clause passes when both URLs are null, or when both are non-null and match
        // after stripping. Example: one URL null and the other set gives equal false and a true
        // left side, so the clause fails and the streams differ despite identical width, height
        // and bitrate. Flags, id, gear, host list and the remaining fields are not compared at
        // all.
        return width == bitStream.width
                && height == bitStream.height
                && bitrate == bitStream.bitrate
                && !((oldUrl != null || bitStream.playUrl != null) && !equal);
    }

    @Override
    public int hashCode() {
        // Only width, height and bitrate feed the hash, because URLs are compared after stripping
        // parameters and a raw URL hash would break that. Streams that are equal under equals()
        // therefore share a hash.
        int result = width;
        result = 31 * result + height;
        result = 31 * result + bitrate;
        return result;
    }

    public int getBitStreamId() {
        return bitStreamId;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Exposes the live builder rather than a copy, so a caller can change its setters and call
     * build() again to get a modified stream.
     */
    public Builder getBuilder() {
        return mBuilder;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getFirstFrameLength() {
        return firstFrameLength;
    }

    public String getGear() {
        return gear;
    }

    public int getHeight() {
        return height;
    }

    public String getHostList() {
        return hostList;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public int getPieceLen() {
        return pieceLen;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public String getSpsPps() {
        return spsPps;
    }

    public int getWidth() {
        return width;
    }

    public boolean isDefaultStream() {
        return defaultStream;
    }

    public boolean isH265Stream() {
        return h265Stream;
    }

    public boolean isRtcStream() {
        return rtcStream;
    }

    public boolean isUserSelected() {
        return isUserSelected;
    }

    @Override
    public String toString() {
        // Prints only bitrate, width, height, URL, gear and the default flag, each on its own
        // tab-indented line inside braces.
        return "{\n\tbitrate:" + getBitrate() +
                "\n\twidth:" + getWidth() +
                "\n\theight:" + getHeight() +
                "\n\turl:" + getPlayUrl() +
                "\n\tgear:" + getGear() +
                "\n\tisDefaultStream:" + isDefaultStream() +
                "\n}";
    }

    public static class Builder {
        /**
         * Read once, when Builder is first loaded. The flag then stays fixed for the life of the
         * process, and every setPlayUrl call sees the same value.
         */
        private static final boolean sEnableChangeProto;
        private boolean defaultStream;
        private String playUrl;
        private int width;
        private int height;
        private String spsPps;
        private boolean h265Stream;
        private boolean rtcStream;
        private int bitStreamId;
        private int firstFrameLength;
        private int bitrate;
        private String hostList;
        private String gear;
        private String infoHash;
        private int pieceLen;
        private long fileSize;
        private boolean isUserSelected;

        static {
            sEnableChangeProto = InnerPlayerGreyUtil.isAB("ab_player_check_change_proto_when_pick_level_6450", false);
            PlayerLogger.i("BitStream", "", "change https it takes effect " + sEnableChangeProto);
        }

        /**
         * Each call makes a fresh stream from the current builder values, and every stream built
         * this way returns this same builder from getBuilder().
         */
        public BitStream build() {
            return new BitStream(this);
        }

        public Builder setBitRate(int bitRate) {
            this.bitrate = bitRate;
            return this;
        }

        public Builder setBitStreamId(int bitStreamId) {
            this.bitStreamId = bitStreamId;
            return this;
        }

        public Builder setDefaultStream(boolean defaultStream) {
            this.defaultStream = defaultStream;
            return this;
        }

        public Builder setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setFirstFrameLength(int firstFrameLength) {
            this.firstFrameLength = firstFrameLength;
            return this;
        }

        public Builder setGear(String gear) {
            this.gear = gear;
            return this;
        }

        public Builder setH265Stream(boolean h265Stream) {
            this.h265Stream = h265Stream;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setHostList(String hostList) {
            this.hostList = hostList;
            return this;
        }

        public Builder setInfoHash(String infoHash) {
            this.infoHash = infoHash;
            return this;
        }

        public Builder setPieceLen(int pieceLen) {
            this.pieceLen = pieceLen;
            return this;
        }

        /**
         * When the class-level flag is on, the URL is passed through checkChangeProtocol before it
         * is stored, so getPlayUrl() may return a different string from the one given here. With
         * the flag off, the argument is stored unchanged, null included.
         */
        public Builder setPlayUrl(String playUrl) {
            if (sEnableChangeProto) {
                playUrl = PlayerNetManager.getInstance().checkChangeProtocol(playUrl);
            }
            this.playUrl = playUrl;
            return this;
        }

        public Builder setRtcStream(boolean rtcStream) {
            this.rtcStream = rtcStream;
            return this;
        }

        public Builder setSpsPps(String spsPps) {
            this.spsPps = spsPps;
            return this;
        }

        public Builder setUserSelected(boolean isUserSelected) {
            this.isUserSelected = isUserSelected;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }
    }

    /**
     * 需要去掉的参数
     */
    enum DetectParam {
        /**
         * The only query parameter currently stripped from both URLs before equals() compares
         * them.
         */
        DSHFT("dshft");

        public final String paramName;

        DetectParam(String paramName) {
            this.paramName = paramName;
        }
    }
}
