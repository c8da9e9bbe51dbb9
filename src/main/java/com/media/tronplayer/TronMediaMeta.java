package com.media.tronplayer;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The media meta bundle the native player hands out (_getMediaMeta), read into its streams: the
 * bundle holds the streams under "streams", and the indexes of the chosen video and audio streams
 * under "video" and "audio"; each stream bundle names its kind under "type". Numbers come as strings.
 */
public class TronMediaMeta {
    public static final String KEY_STREAMS = "streams";
    public static final String KEY_VIDEO_STREAM = "video";
    public static final String KEY_AUDIO_STREAM = "audio";
    public static final String KEY_TYPE = "type";

    public Bundle mMediaMeta;
    public final ArrayList<TronStreamMeta> mStreams = new ArrayList<TronStreamMeta>();
    public TronStreamMeta mVideoStream;
    public TronStreamMeta mAudioStream;

    public static TronMediaMeta parse(Bundle mediaMeta) {
        if (mediaMeta == null) {
            return null;
        }
        TronMediaMeta meta = new TronMediaMeta();
        meta.mMediaMeta = mediaMeta;
        int videoIndex = getIntFromStringVal(mediaMeta, KEY_VIDEO_STREAM, -1);
        int audioIndex = getIntFromStringVal(mediaMeta, KEY_AUDIO_STREAM, -1);
        ArrayList<Bundle> streams = mediaMeta.getParcelableArrayList(KEY_STREAMS);
        if (streams == null) {
            return meta;
        }
        for (int index = 0; index < streams.size(); index++) {
            Bundle streamBundle = streams.get(index);
            if (streamBundle == null) {
                continue;
            }
            TronStreamMeta streamMeta = new TronStreamMeta(index, streamBundle);
            if (index == videoIndex) {
                meta.mVideoStream = streamMeta;
            } else if (index == audioIndex) {
                meta.mAudioStream = streamMeta;
            }
            meta.mStreams.add(streamMeta);
        }
        return meta;
    }

    /**
     * Reads a number the native side stored as a string; a missing or unparsable value gives
     * defaultValue.
     */
    public static int getIntFromStringVal(Bundle bundle, String key, int defaultValue) {
        if (bundle == null) {
            return defaultValue;
        }
        String value = bundle.getString(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static class TronStreamMeta {
        public final int mIndex;
        public final Bundle mMeta;
        public final String mType;

        public TronStreamMeta(int index, Bundle meta) {
            mIndex = index;
            mMeta = meta;
            String type = meta.getString(KEY_TYPE);
            mType = type != null ? type : "";
        }
    }
}
