/*
 * Plain holder for the player name, the audio and video decoder names, and stream metadata.
 */
package com.media.tronplayer;

public class MediaInfo {
    public String mMediaPlayerName;

    public String mVideoDecoder;
    public String mVideoDecoderImpl;
    public String mAudioDecoder;
    public String mAudioDecoderImpl;

    public TronMediaMeta mMeta;
}
