/*
 * Builds a serializable record of a hardware HEVC decoder's capabilities. getBestHEVCCodecInfo
 * scans MediaCodecList for decoders that declare video/hevc, wraps each through
 * TronMediaCodecInfo.setupCandidate, and keeps the highest mRank, rejecting ranks below 600. The
 * constructor merges the codec's profile/level pairs into profilelevels. For each entry, it then
 * calls the hidden VideoCapabilities.create by reflection to read the width, height, bitrate and
 * frame-rate ranges for that single profile and level. toString prints the record followed by
 * every entry.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.media.tronplayer.TronMediaCodecInfo;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ACodecInfo implements Serializable {
    public String play_url;
    public String codec_name; //codec名字
    public boolean is_support_h265; // 硬解的H265
    /**
     * Filled by the constructor, one entry per run of consecutive equal profiles in the platform's
     * list, in that order.
     */
    public List<CodecProfileLevel> profilelevels = new LinkedList<>();
    public int profile;
    public int level;
    /**
     * Ranges are two-element arrays {lower, upper}; appendRange prints nothing when one is null or
     * shorter.
     */
    public int[] height_range;
    public int[] width_range;
    public int[] framerate_range;
    public int[] bitrate_range;


    public float drop_frame_rate;
    public int img_dist;
    public int error_code;

    /**
     * Captured when the object is created and serialized along with the record.
     */
    public String brand = Build.BRAND;
    public String model = Build.MODEL;

    public ACodecInfo() {
    }

    public static class CodecProfileLevel implements Serializable {
        public int profile;
        public int level;

        public int[] height_range;
        public int[] width_range;
        public int[] framerate_range;
        public int[] bitrate_range;

        public CodecProfileLevel(int profile, int level) {
            this.profile = profile;
            this.level = level;
        }

        @Override
        public String toString() {
            // A range left null, because reflection failed for that entry, makes indexing throw;
            // the catch logs this and returns Object's default string.
            try {
                return String.format("\n" +
                                "CodecProfileLevel: { \n" +
                                "profile: %d\n" +
                                " level: %d\n" +
                                " height_range: %d-%d\n" +
                                " width_range: %d-%d\n" +
                                " frame_rate: %d-%d\n" +
                                "  bitrate_range: %d-%d\n" +
                                " }\n"
                        , profile
                        , level
                        , height_range[0]
                        , height_range[1]
                        , width_range[0]
                        , width_range[1]
                        , framerate_range[0]
                        , framerate_range[1]
                        , bitrate_range[0]
                        , bitrate_range[1]
                );
            } catch (Throwable e) {
                PlayerLogger.w(LOG_TAG, "CodecProfileLevel.toString" + Log.getStackTraceString(e));
                return super.toString();
            }
        }
    }

    public ACodecInfo(TronMediaCodecInfo codecInfo) {
        // Below Lollipop, the object keeps its defaults: is_support_h265 false, codec_name null
        // and an empty profilelevels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            is_support_h265 = true;
            codec_name = codecInfo.mCodecInfo.getName();
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.mCodecInfo.getCapabilitiesForType(codecInfo.mMimeType);
            if (capabilities == null) {
                return;
            }
            // Example: profileLevels (1,4),(1,16),(2,8),(1,2) gives the entries
            // (1,16),(2,8),(1,2). Only adjacent pairs that share a profile merge, keeping the
            // highest level.
            int lastProfile = -1;
            int index = -1;
            for (int i = 0; i < capabilities.profileLevels.length; i++) {
                if (lastProfile != capabilities.profileLevels[i].profile) {
                    lastProfile = capabilities.profileLevels[i].profile;
                    index++;
                    profilelevels.add(new ACodecInfo.CodecProfileLevel(capabilities.profileLevels[i].profile, capabilities.profileLevels[i].level));
                } else {
                    // index always points at the entry added last, which is the one whose profile
                    // matches lastProfile.
                    NullSafeOps.safeListGet(profilelevels, index).level = Math.max(NullSafeOps.safeListGet(profilelevels, index).level, capabilities.profileLevels[i].level);
                }
            }

            for (int i = 0; i < NullSafeOps.safeListSize(profilelevels); i++) {
                MediaCodecInfo.CodecProfileLevel CodecProfileLevel = new MediaCodecInfo.CodecProfileLevel();
                CodecProfileLevel.profile = NullSafeOps.safeListGet(profilelevels, i).profile;
                CodecProfileLevel.level = NullSafeOps.safeListGet(profilelevels, i).level;
                // Overwrites profileLevels on the capabilities object obtained above with this
                // single entry, so the create call below sees only this profile and level.
                capabilities.profileLevels = new MediaCodecInfo.CodecProfileLevel[]{CodecProfileLevel};

                try {
                    MediaCodecInfo.VideoCapabilities videoCapabilities = null;
                    // 反射调用隐藏属性。
                    Class videoCapabilitiesClass = Class.forName("android.media.MediaCodecInfo$VideoCapabilities");
                    Method method = videoCapabilitiesClass.getMethod("create", MediaFormat.class, MediaCodecInfo.CodecCapabilities.class);
                    method.setAccessible(true);
                    videoCapabilities = (MediaCodecInfo.VideoCapabilities) method.invoke(
                            null,
                            getFieldValueByFieldName("mCapabilitiesInfo", capabilities),
                            capabilities
                    );
                    if (videoCapabilities != null) {
                        // Each Range bound is cast to int and stored as {lower, upper}.
                        profilelevels.get(i).width_range = new int[]{(int) videoCapabilities.getSupportedWidths().getLower(), (int) videoCapabilities.getSupportedWidths().getUpper()};
                        profilelevels.get(i).height_range = new int[]{(int) videoCapabilities.getSupportedHeights().getLower(), (int) videoCapabilities.getSupportedHeights().getUpper()};
                        profilelevels.get(i).bitrate_range = new int[]{(int) videoCapabilities.getBitrateRange().getLower(), (int) videoCapabilities.getBitrateRange().getUpper()};
                        profilelevels.get(i).framerate_range = new int[]{(int) videoCapabilities.getSupportedFrameRates().getLower(), (int) videoCapabilities.getSupportedFrameRates().getUpper()};
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static ACodecInfo getBestHEVCCodecInfo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        ArrayList<TronMediaCodecInfo> candidateCodecList = new ArrayList<TronMediaCodecInfo>();

        int numCodecs = MediaCodecList.getCodecCount();
        // Encoders and codecs with no type list are skipped, so only decoders that declare a MIME
        // type can become candidates.
        for (int i = 0; i < numCodecs; ++i) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            {
                PlayerLogger.d(LOG_TAG, "", SafeCalls.formatLocaleSafely(Locale.US, "  found codec: %s", codecInfo.getName()));
            }
            if (codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            if (types == null) {
                continue;
            }
            for (String type : types) {
                if (TextUtils.isEmpty(type)) {
                    continue;
                }
                {
                    PlayerLogger.d(LOG_TAG, SafeCalls.formatLocaleSafely(Locale.US, "    mime: %s", type));
                }
                // The match ignores case, so "VIDEO/HEVC" also qualifies. Candidates that
                // setupCandidate returns as null are dropped.
                if (NullSafeOps.safeStringEqualsIgnoreCase(type, "video/hevc")) {
                    TronMediaCodecInfo codecCandidate = TronMediaCodecInfo.setupCandidate(codecInfo, "video/hevc");
                    if (codecCandidate != null) {
                        candidateCodecList.add(codecCandidate);
                        {
                            PlayerLogger.i(LOG_TAG, SafeCalls.formatLocaleSafely(Locale.US, "candidate codec: %s rank=%d", codecInfo.getName(), codecCandidate.mRank));
                            codecCandidate.dumpProfileLevels("video/hevc");
                        }
                    }
                }
            }
        }
        if (candidateCodecList.isEmpty()) {
            return null;
        }
        // The scan starts from the first candidate and replaces it only on a strictly higher rank,
        // so a tie keeps the codec listed earliest.
        TronMediaCodecInfo bestCodec = NullSafeOps.safeArrayListGet(candidateCodecList, 0);
        for (TronMediaCodecInfo codec : candidateCodecList) {
            if (codec.mRank > bestCodec.mRank) {
                bestCodec = codec;
            }
        }
        // Example: a best rank of 599 returns null; 600 or more builds the record.
        if (bestCodec.mRank < 600) {
            {
                PlayerLogger.w(LOG_TAG, SafeCalls.formatLocaleSafely(Locale.US, "unaccetable codec: %s", bestCodec.mCodecInfo.getName()));
            }
            return null;
        }
        {
            PlayerLogger.i(LOG_TAG, SafeCalls.formatLocaleSafely(Locale.US, "selected codec: %s rank=%d", bestCodec.mCodecInfo.getName(), bestCodec.mRank));
        }
        return new ACodecInfo(bestCodec);
    }


    /**
     * getDeclaredField searches only the object's runtime class, not its superclasses. Any
     * failure, including a missing field, a null object or a failed cast, is logged and yields
     * null.
     */
    private MediaFormat getFieldValueByFieldName(String fieldName, Object object) {

        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            // 获取对象中属性域对应的属性值。
            return (MediaFormat) field.get(object);
        } catch (Exception e) {
            PlayerLogger.w(LOG_TAG, "", "getFieldValueByFieldName exception: " + Log.getStackTraceString(e));
        }

        return null;
    }

    /**
     * Static, so the nested CodecProfileLevel.toString can use it too.
     */
    private static final String LOG_TAG = "ContentValues";

    public void appendRange(StringBuilder stringBuilder, int[] range) {
        // Example: {720, 1920} appends "720-1920"; null or a one-element array appends nothing.
        if (range == null || range.length <= 1) {
            return;
        }
        stringBuilder.append(NullSafeOps.safeIntArrayGet(range, 0));
        stringBuilder.append("-");
        stringBuilder.append(NullSafeOps.safeIntArrayGet(range, 1));
    }

    public String getCodec_name() {
        return codec_name;
    }

    public List<CodecProfileLevel> getProfilelevels() {
        return profilelevels;
    }

    public boolean isIs_support_h265() {
        return is_support_h265;
    }

    public void setCodec_name(String codec_name) {
        this.codec_name = codec_name;
    }

    public void setIs_support_h265(boolean is_support_h265) {
        this.is_support_h265 = is_support_h265;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("codecName: ").append(codec_name);
        sb.append("\nisSupportH265: ").append(is_support_h265);
        sb.append("\nprofile: ").append(profile);
        sb.append("\nlevel: ").append(level);
        sb.append("\nheight_range: ");
        appendRange(sb, height_range);
        sb.append("\nwidth_range: ");
        appendRange(sb, width_range);
        sb.append("\nframerate_range: ");
        appendRange(sb, framerate_range);
        sb.append("\nbitrate_range: ");
        appendRange(sb, bitrate_range);
        sb.append("\ndropFrameRate: ").append(drop_frame_rate);
        sb.append("\nimgDist: ").append(img_dist);
        sb.append("\nerrorCode: ").append(error_code);
        // Each entry's own string starts with a newline, so entries follow the summary on separate
        // lines.
        for (CodecProfileLevel profileLevel : profilelevels) {
            sb.append(profileLevel.toString());
        }
        return sb.toString();
    }

}
