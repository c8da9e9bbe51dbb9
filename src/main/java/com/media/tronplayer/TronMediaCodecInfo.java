package com.media.tronplayer;

import android.media.MediaCodecInfo;
import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;

import java.util.Locale;

/**
 * A hardware decoder candidate for CodecNameParser, ranked by its name: vendor codecs rank high,
 * the platform's software codecs below the 600 that CodecNameParser accepts.
 */
public class TronMediaCodecInfo {
    private static final String TAG = "TronMediaCodecInfo";
    public static final int RANK_SECURE = 300;
    public static final int RANK_SOFTWARE = 200;
    public static final int RANK_NON_STANDARD = 100;
    public static final int RANK_ACCEPTABLE = 700;

    public MediaCodecInfo mCodecInfo;
    public int mRank = 0;
    public String mMimeType;

    /**
     * Gives null for a codec without a name.
     */
    public static TronMediaCodecInfo setupCandidate(MediaCodecInfo codecInfo, String mimeType) {
        if (codecInfo == null) {
            return null;
        }
        String name = codecInfo.getName();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        name = name.toLowerCase(Locale.US);
        int rank;
        if (!name.startsWith("omx.") && !name.startsWith("c2.")) {
            rank = RANK_NON_STANDARD;
        } else if (name.startsWith("omx.google.") || name.startsWith("omx.ffmpeg.")
                || name.startsWith("c2.android.") || name.startsWith("omx.pv")) {
            rank = RANK_SOFTWARE;
        } else if (name.endsWith(".secure")) {
            rank = RANK_SECURE;
        } else {
            rank = RANK_ACCEPTABLE;
        }
        TronMediaCodecInfo candidate = new TronMediaCodecInfo();
        candidate.mCodecInfo = codecInfo;
        candidate.mRank = rank;
        candidate.mMimeType = mimeType;
        return candidate;
    }

    public void dumpProfileLevels(String mimeType) {
        try {
            MediaCodecInfo.CodecCapabilities capabilities = mCodecInfo.getCapabilitiesForType(mimeType);
            if (capabilities == null || capabilities.profileLevels == null) {
                return;
            }
            for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
                if (profileLevel != null) {
                    LogShell.getInstance().info(TAG, String.format(Locale.US, "%s profile=%d level=%d",
                            mCodecInfo.getName(), profileLevel.profile, profileLevel.level));
                }
            }
        } catch (Throwable e) {
            LogShell.getInstance().info(TAG, "profile-level: exception " + e);
        }
    }
}
