/*
 * Picks the decoder name for a MIME type by scanning every codec that MediaCodecList reports,
 * skipping encoders. Each decoder whose supported types match case-insensitively is ranked through
 * TronMediaCodecInfo.setupCandidate. The highest-ranked candidate wins, ties going to the earliest
 * found, and its name is returned only if its rank reaches 600. Otherwise, or below Jelly Bean, or
 * on empty input, the result is null.
 */
package com.media.tronplayer.misc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;

import com.media.tronplayer.TronMediaCodecInfo;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 硬解码器信息抽出
 */
public class CodecNameParser {
    private static final String TAG = "CodecNameParser";

    public static String parseCodecName(String mime) {
        // MediaCodecList.getCodecCount and getCodecInfoAt require API 16, which is Jelly Bean.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }
        if (TextUtils.isEmpty(mime)) {
            return null;
        }
        LogShell.getInstance().info(TAG, "parseCodecName: " + "mime=:" + mime);
        ArrayList<TronMediaCodecInfo> candidateCodecList = new ArrayList<TronMediaCodecInfo>();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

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

                if (type.equalsIgnoreCase(mime)) {
                    // A null result means setupCandidate rejected this decoder, so it is skipped;
                    // a decoder listing the same type twice is added twice.
                    TronMediaCodecInfo candidate = TronMediaCodecInfo.setupCandidate(codecInfo, mime);
                    if (candidate == null) {
                        continue;
                    }

                    candidateCodecList.add(candidate);

                    LogShell.getInstance().info(TAG, String.format(Locale.US, "candidate codec: %s rank=%d", codecInfo.getName(), candidate.mRank));

                    candidate.dumpProfileLevels(mime);
                }
            }
        }

        if (candidateCodecList.isEmpty()) {
            return null;
        } else {
            TronMediaCodecInfo bestCodec = candidateCodecList.get(0);
            for (TronMediaCodecInfo codec : candidateCodecList) {
                // The strict comparison keeps the earliest of equal ranks: with ranks 600, 700 and
                // 700, the entry at index 1 wins.
                if (codec.mRank > bestCodec.mRank) {
                    bestCodec = codec;
                }
            }

            // codecs ranked below 600 are rejected
            if (bestCodec.mRank < 600) {
            	LogShell.getInstance().warn(TAG, String.format(Locale.US, "unaccetable codec: %s", bestCodec.mCodecInfo.getName()));
            	return null;
            }

            LogShell.getInstance().info(TAG, String.format(Locale.US, "selected codec: %s rank=%d", bestCodec.mCodecInfo.getName(), bestCodec.mRank));
            return bestCodec.mCodecInfo.getName();
        }
    }
}
