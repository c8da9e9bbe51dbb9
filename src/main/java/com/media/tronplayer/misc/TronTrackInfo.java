package com.media.tronplayer.misc;

import com.media.tronplayer.TronMediaMeta;

/**
 * A stream of the native player's media meta, with the track type getTrackInfo gives it.
 */
public class TronTrackInfo implements ITrackInfo {
    private int mTrackType = MEDIA_TRACK_TYPE_UNKNOWN;
    private final TronMediaMeta.TronStreamMeta mStreamMeta;

    public TronTrackInfo(TronMediaMeta.TronStreamMeta streamMeta) {
        mStreamMeta = streamMeta;
    }

    public void setTrackType(int trackType) {
        mTrackType = trackType;
    }

    @Override
    public int getTrackType() {
        return mTrackType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + mTrackType + ", " + (mStreamMeta != null ? mStreamMeta.mMeta : null) + '}';
    }
}
