/*
 * Finds the first platform encoder that lists a given MIME type, then reads that codec's
 * advertised profile and level pairs to choose settings for an AVC or HEVC encoder. Both choose
 * methods call findEncoder first and return null when it finds nothing. They then scan that
 * codec's capabilities for the requested type. The result is a two-element array holding the
 * profile and then the level. The codec list query is timed and the cost is logged.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class CodecQuery {
    /**
     * Returns the first codec capable of encoding the specified MIME type, or null if no
     * match was found.
     */
    public static MediaCodecInfo findEncoder(String mimeType) {
        MediaCodecInfo[] mediaCodecInfos = null;
        int length = 0;
        // The timer covers only the codec list query, not the scan below, and the cost is logged
        // on both the null path and the normal path.
        long begin = SystemClock.elapsedRealtime();
        // From Lollipop on, the whole regular-codec list is fetched at once; older releases give
        // only a count, and the loop fetches each entry by index with getCodecInfoAt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mediaCodecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            if (mediaCodecInfos == null) {
                long cost = SystemClock.elapsedRealtime()-begin;
                Logger.i("MediaCodecHelper", "getCodecInfos fail" + cost);
                return null;
            }
            length = mediaCodecInfos.length;
        }else{
            length = MediaCodecList.getCodecCount();
        }
        long cost = SystemClock.elapsedRealtime()-begin;
        Logger.i("MediaCodecHelper", "getCodecInfos cost time" + cost);
        // This is the same test as above, so the loop reads from the array only when it was
        // filled; on older releases mediaCodecInfos stays null.
        boolean hasCodecInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        for (int i = 0 ; i< length ; ++i) {
            MediaCodecInfo info = (hasCodecInfo) ? mediaCodecInfos[i] : MediaCodecList.getCodecInfoAt(i);
            // Decoders are skipped, and the first encoder in list order with a matching type is
            // returned.
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                // The match ignores case, so "VIDEO/AVC" finds a codec that lists "video/avc".
                if (NullSafeOps.safeStringEqualsIgnoreCase(types[j], mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }


    /**
     * Keeps the numerically largest of the Baseline, Main and High constants seen, and the largest
     * level for that profile; entries with any other AVC profile are ignored.
     */
    public static int[] chooseH264ProfileLevel(String videoType) {
        int[] maxProfileLevel = new int[2];
        int maxProfile = -1;
        int maxLevel = -1;
        MediaCodecInfo codecInfo = findEncoder(videoType);
        if (codecInfo == null) {
            Logger.w("MediaCodecHelper", "chooseH264ProfileLevel , video type error");
            return null;
        }
        MediaCodecInfo.CodecCapabilities capabilitiesForType = codecInfo.getCapabilitiesForType(videoType);
        if (capabilitiesForType != null) {
            for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilitiesForType.profileLevels) {
                if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                        || profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain
                        || profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline) {
                    // A higher profile replaces both values and takes that entry's level, so the
                    // level always belongs to the kept profile. Example: entries (Main, Level4),
                    // (High, Level31), (High, Level4) give High with Level4, because High's
                    // constant is larger than Main's, and Level4 beats Level31.
                    if (profileLevel.profile >= maxProfile) {
                        if (maxProfile == profileLevel.profile) {
                            // Only a strictly larger level replaces the kept one, so on equal
                            // levels the first entry stays.
                            if (profileLevel.level > maxLevel) {
                                Logger.i("MediaCodecHelper", "find profile:0x%x (%d)  high level:0x%x (%d)", profileLevel.profile, profileLevel.profile, profileLevel.level, profileLevel.level);
                                maxLevel = profileLevel.level;
                            }
                        } else {
                            Logger.i("MediaCodecHelper", "find high profile:0x%x (%d)  level:0x%x (%d)", profileLevel.profile, profileLevel.profile, profileLevel.level, profileLevel.level);
                            maxProfile = profileLevel.profile;
                            maxLevel = profileLevel.level;
                        }
                    }
                }
            }
            // Reached with -1 only when no Baseline, Main or High entry exists; null capabilities
            // also end in null below.
            if (maxProfile != -1 && maxLevel != -1) {
                maxProfileLevel[0] = maxProfile;
                maxProfileLevel[1] = maxLevel;
                return maxProfileLevel;
            }
        }
        return null;
    }

    // Picks the highest HEVC Main profile level up to 256 that the encoder supports, starting from level 1.
    public static int[] chooseH265ProfileLevel(String videoType) {
        int[] maxProfileLevel = new int[2];
        // Unlike the AVC chooser, the starting pair is itself returned when no entry qualifies, as
        // long as capabilities are present: Main with Level1.
        int maxProfile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        int maxLevel = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1;
        MediaCodecInfo codecInfo = findEncoder(videoType);
        if (codecInfo == null) {
            Logger.w("MediaCodecHelper", "chooseH265ProfileLevel , video type error");
            return null;
        }
        MediaCodecInfo.CodecCapabilities capabilitiesForType = codecInfo.getCapabilitiesForType(videoType);
        if (capabilitiesForType != null) {
            for (int i = 0 ; i<capabilitiesForType.profileLevels.length ;i++) {
                MediaCodecInfo.CodecProfileLevel profileLevel = capabilitiesForType.profileLevels[i];
                // Only Main entries count, so maxProfile never changes. An entry must beat the
                // current level and stay within the cap, which leaves the largest such level at
                // the end. Example: levels 4, 64 and 512 yield 64, since 512 is over 256.
                if (profileLevel.profile == maxProfile && profileLevel.level > maxLevel
                        && profileLevel.level <= 256) {
                    Logger.i("MediaCodecHelper", "find hevc profile:0x%x (%d)  high level:0x%x (%d)", profileLevel.profile, profileLevel.profile, profileLevel.level, profileLevel.level);
                    maxProfile = profileLevel.profile;
                    maxLevel = profileLevel.level;
                }
            }
            maxProfileLevel[0] = maxProfile;
            maxProfileLevel[1] = maxLevel;
            return maxProfileLevel;
        }
        return null;
    }
}
