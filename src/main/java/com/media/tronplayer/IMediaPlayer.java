/*
 * Defines the player contract: set a surface and a data source, prepare synchronously or
 * asynchronously, then drive playback with start, pause, seekTo and stop, and finish with reset or
 * release. prepareAsync, start, stop, pause, seekTo and release return an int status, while
 * prepare and reset return nothing. The interface also holds the shared numeric codes for info
 * events, buffering-end results, errors and raw data kinds.
 */
package com.media.tronplayer;

import android.view.Surface;

import com.media.tronplayer.misc.IMediaDataSource;
import com.media.tronplayer.misc.ITrackInfo;

public interface IMediaPlayer {
    /**
     * Set the display surface.
     *
     * @param surface The Surface to be used for the video portion of the media.
     */
    void setSurface(Surface surface);

    /**
     * Sets the data source as a url.
     */
    void setDataSource(String url) ;

    /**
     * Sets the data source (MediaDataSource) to use.
     */
    void setDataSource(IMediaDataSource mediaDataSource) ;

    String getDataSource();

    /**
     * Prepares the player for playback, asynchronously.
     */
    int prepareAsync();

    void prepare();

    int start();

    int stop();

    int pause();

    int seekTo(long msec);

    boolean isPlaying();

    void reset();

    int release();

    boolean isCorePaused();

    long getCurrentPosition(boolean fineSeek);

    long getDuration();

    int getVideoWidth();

    int getVideoHeight();

    int getVideoSarNum();
    int getVideoSarDen();

    ITrackInfo[] getTrackInfo();

    /**
     * Set volume for both channels.
     *
     *
     * @param leftVolume  left volume value
     * @param rightVolume right volume value
     */
    void setVolume(float leftVolume, float rightVolume);

    void        setBusinessInfo(String key, String value);

    /**
     * Codes below 1000 in this group use the same values as the same-named constants in
     * android.media.MediaPlayer.
     */
    int MEDIA_INFO_UNKNOWN                    = 1;
    int MEDIA_INFO_STARTED_AS_NEXT            = 2;
    int MEDIA_INFO_VIDEO_RENDERING_START      = 3;
    int MEDIA_INFO_VIDEO_TRACK_LAGGING        = 700;
    int MEDIA_INFO_BUFFERING_START            = 701;
    int MEDIA_INFO_BUFFERING_END              =702;
    int MEDIA_INFO_NETWORK_BANDWIDTH          = 703;
    int MEDIA_INFO_BAD_INTERLEAVING           = 800;
    int MEDIA_INFO_NOT_SEEKABLE               = 801;
    int MEDIA_INFO_METADATA_UPDATE            = 802;
    int MEDIA_INFO_TIMED_TEXT_ERROR           = 900;
    int MEDIA_INFO_UNSUPPORTED_SUBTITLE       = 901;
    int MEDIA_INFO_SUBTITLE_TIMED_OUT         = 902;

    /**
     * These player-specific codes are not listed in numeric order; 10002 to 10004 come after
     * 10010, and 10100 stands apart for accurate seek, so look them up by name.
     */
    int MEDIA_INFO_VIDEO_ROTATION_CHANGED     = 10001;
    int MEDIA_INFO_OPEN_INPUT		  = 10005;
    int MEDIA_INFO_FIND_STREAM_INFO           = 10006;
    int MEDIA_INFO_COMPONENT_OPEN             = 10007;
    int MEDIA_INFO_VIDEO_SEEK_RENDERING_START = 10008;
    int MEDIA_INFO_AUDIO_SEEK_RENDERING_START = 10009;
    int MEDIA_INFO_VIDEO_FIRST_START          = 10010;
    int MEDIA_INFO_VIDEO_DECODED_START		  = 10004;
    int MEDIA_INFO_AUDIO_DECODED_START		  = 10003;
    int MEDIA_INFO_AUDIO_RENDERING_START      = 10002;
    int MEDIA_INFO_MEDIA_ACCURATE_SEEK_COMPLETE = 10100;

    /**
     * These are results for the end of buffering: positive values mean success and negative values
     * mean failure, with 2 and -2 kept for buffering that ends through a seek.
     */
    int BUFFERING_END_SUCC        = 1;
    int BUFFERING_END_ERROR       = -1;
    int BUFFERING_END_SEEK_ERROR  = -2;
    int BUFFERING_END_SEEK_SUCC   = 2;

    int MEDIA_ERROR_UNKNOWN                     = 1;
    int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    int MEDIA_ERROR_SERVER_DIED                 =100;
    int MEDIA_ERROR_UNSUPPORTED = -1010;
    int MEDIA_ERROR_TIMED_OUT = -110;
    int MEDIA_ERROR_MALFORMED = -1007;
    int MEDIA_ERROR_IO  =-1004;
    /**
     * Integer.MIN_VALUE cannot clash with any other code in this interface.
     */
    int MEDIA_ERROR_SYSTEM = Integer.MIN_VALUE;
    
    /**
     * The -770xx range keeps these data-kind codes apart from the info and error values above.
     */
    int MEDIA_DATA_SEI    = -77001;
    int MEDIA_DATA_YUV    = -77002;
    int MEDIA_DATA_PCM    = -77003;

}
