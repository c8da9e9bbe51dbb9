package com.valdanor.pdd_av_fundation.pddplayer.constant;

public interface PDDPlayerConstant {

    String PDD_PLAYER_CORE_LIB_TAG = "PDDPlayerCore";

    /**
     * These player-defined error codes are negative so they stay apart from the positive
     * MediaPlayer codes.
     */
    int MEDIA_ERROR_HW_EXCEPTION_OUT = -2002;
    int MEDIA_ERROR_ILLEGAL_EXCEPTION = -2001;
    /**
     * Derived as -2001 - 2 = -2003.
     */
    int MEDIA_ERROR_DOWN_SOFT = MEDIA_ERROR_ILLEGAL_EXCEPTION - 2;


    int MEDIA_INFO_UNKNOWN = 1;
    int MEDIA_ERROR_UNKNOWN = 1;
    /**
     * @see android.media.MediaPlayer.OnErrorListener
     */
    int MEDIA_ERROR_SERVER_DIED = 100;
    /**
     * @see android.media.MediaPlayer.OnErrorListener
     */
    int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    /**
     * the MP4 media not correct
     */
    int MEDIA_ERROR_MALFORMED = -1007;

    /**
     * None standardized error code for the media framework.
     */
    int MEDIA_ERROR_SYSTEM = -2147483648;

    /**
     * Negative state values and positive ones are both used; compare each state exactly rather
     * than by sign or by order.
     */
    int MEDIA_STATE_SET_URI = -20001;
    /**
     * status for the media state.
     */
    int MEDIA_STATE_IDLE = -20000;
    int MEDIA_STATE_PREPARED = 20000;
    int MEDIA_STATE_COMPLETE = 20003;
    int MEDIA_STATE_PREPARING = -20002;
    int MEDIA_STATE_STOPING = -20004;
    int MEDIA_STATE_PAUSING = 20002;
    int MEDIA_STATE_RELEASING = -20005;

    int MEDIA_STATE_SWITCH_PLAYER = 20004;

    int MEDIA_STATE_DESTROYING = -20007;
    int MEDIA_STATE_READY = -20006;

    int MEDIA_STATE_ERROR = -20003;

    /**
     * status for command state
     */
    int MEDIA_COMMAND_STATE_STARTING = 20001;
    /**
     * MediaPlayer is not in a correct state
     */
    int MEDIA_ERROR_WRONG_STATE = -38;


    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_STARTED_AS_NEXT = 2;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    /**
     * bufferingStart
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_BUFFERING_START = 701;
    /**
     * bufferingEnd
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_BUFFERING_END = 702;
    /**
     * bufferingBandwidth
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_NETWORK_BANDWIDTH = 703;


    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_BAD_INTERLEAVING = 800;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_NOT_SEEKABLE = 801;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_METADATA_UPDATE = 802;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;


    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_TIMED_TEXT_ERROR = 900;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;

    /**
     * The player just pushed the very first video frame for rendering
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_VIDEO_RENDERING_START_IMMEDIATELY = 4;

    /**
     * The video is too complex for the decoder: it can't decode frames fast
     * enough. Possibly only the audio plays fine at this stage.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_VIDEO_STALL_START = 704;
    /**
     * MediaPlayer is resuming playback after filling buffers.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_VIDEO_STALL_END = 705;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_VIDEO_ROTATION_CHANGED = 10001;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_DOWNSTREAM = -2004;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_UPSTREAM = -2005;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_AUDIO_RENDERING_START = 10002;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_VIDEO_ROTATION_CHANGED_IMMEDIATELY = 5;


    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_OPEN_INPUT = 10005;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_AUDIO_DECODED_START = 10003;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_VIDEO_DECODED_START = 10004;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_FIND_STREAM_INFO = 10006;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_COMPONENT_OPEN = 10007;


    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_VIDEO_SEEK_RENDERING_START = 10008;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_AUDIO_SEEK_RENDERING_START = 10009;

    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_VIDEO_FIRST_START = 10010;


    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_VIDEO_REALLY_STARTED = 10012;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_DROP_FRAME = 10200;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_SWITCH_STREAM = 10400;
    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_SWITCH_STREAM_URL = 10401;

    int MEDIA_INFO_TRACK_END = 10500;

    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    int MEDIA_INFO_MEDIA_ACCURATE_SEEK_COMPLETE = 10100;
    int MEDIA_INFO_MEDIA_SEEK_BUFFERING_COMPLETE = 10011;


    int MEDIA_ERROR_IJK_PLAYER = -10000;

    /**
     * Both a seek buffering start and its error variant count as seek buffering.
     */
    static boolean isSeekBuffering(int type) {
        return type == BufferingType.SEEK_BUFFERING || type == BufferingType.SEEK_BUFFERING_ERROR;
    }

    interface BufferingType {
        int SEEK_BUFFERING = 2;
        int SEEK_BUFFERING_ERROR = -2;
    }

    int MEDIA_ERROR_IO = -1004;
    int MEDIA_ERROR_UNSUPPORTED = -1010;
    int MEDIA_ERROR_TIMED_OUT = -110;
    int MEDIA_INFO_PLAYBACK_RATE_CHANGE = 10300;
    int PLAYER_EVENT_ON_SEEK_COMPLETE = 11100;

    int MEDIA_HEVC_HW_EXCEPTION = -55001;
    int MEDIA_CODEC_DEQUEUE_INPUT_BUFFER = -54001;
    int MEDIA_CODEC_QUEUE_INPUT_BUFFER = -54002;
    int MEDIA_CODEC_DRAIN_OUTPUT_BUFFER = -54003;

    int MEDIA_CODEC_EXCEPTION = -55002;

    interface AccurateSeekRes {
        int FAILED = -1;
        int SUCCEED = 0;
    }
}
