/*
 * Picks the highest-ranked decoder that the device's codec list reports for a MIME type and
 * returns its name, or null when none qualifies. Each decoder whose supported types match the MIME
 * type, ignoring case, is wrapped as a ranked candidate. The best rank must then reach 600 for its
 * name to be returned.
 */
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.PddLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IjkMediaCodecInfo;

public class CodecNameParser {
    private static final String TAG = "CodecNameParser";

    public static String parseCodecName(String mime) {
        // Below Jelly Bean no lookup is attempted at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return null;
        }
        if (TextUtils.isEmpty(mime)) {
            return null;
        }
        PddLogger.info(TAG, "parseCodecName: mime=:" + mime);
        List<IjkMediaCodecInfo> candidateCodecList = new ArrayList<>();
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            if (types != null) {
                for (String type : types) {
                    if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase(mime)) {
                        IjkMediaCodecInfo candidate = IjkMediaCodecInfo.setupCandidate(codecInfo, mime);
                        // A null candidate is skipped rather than added, so it never takes part in
                        // the ranking.
                        if (candidate != null) {
                            candidateCodecList.add(candidate);
                            PddLogger.info(TAG, String.format(Locale.US,
                                    "candidate codec: %s rank=%d", codecInfo.getName(), candidate.mRank));
                            candidate.dumpProfileLevels(mime);
                        }
                    }
                }
            }
        }
        if (candidateCodecList.isEmpty()) {
            return null;
        }

        // Strict greater-than keeps the earliest codec among equal ranks; with ranks 500, 700, 700
        // the first 700 wins.
        IjkMediaCodecInfo bestCodec = candidateCodecList.get(0);
        for (IjkMediaCodecInfo codec : candidateCodecList) {
            if (codec.mRank > bestCodec.mRank) {
                bestCodec = codec;
            }
        }
        // The threshold applies only to the winner: if the best rank is 550, null is returned even
        // though candidates exist, and CodecNameCache then stores nothing for that type.
        if (bestCodec.mRank < 600) {
            PddLogger.warn(TAG, String.format(Locale.US,
                    "unaccetable codec: %s", bestCodec.mCodecInfo.getName()));
            return null;
        }
        PddLogger.info(TAG, String.format(Locale.US,
                "selected codec: %s rank=%d", bestCodec.mCodecInfo.getName(), bestCodec.mRank));
        return bestCodec.mCodecInfo.getName();
    }

}
