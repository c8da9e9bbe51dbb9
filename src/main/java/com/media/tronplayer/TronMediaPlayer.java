/*
 * Wraps a native media player core behind the AbstractMediaPlayer API. Most playback calls go
 * straight to native methods, while this class handles one-time library loading, event delivery
 * and a few Java-side timings. The constructor loads the libraries and native state once per
 * process, builds an event handler on the caller's looper (or the main looper), and registers a
 * weak reference to itself through native_setup. The private static callbacks postEventFromNative,
 * onNativeInvoke and onSelectCodec receive that weak reference as an Object; events are re-posted
 * to the handler and reach the IMessenger set by setMessenger. Capability and version queries are
 * answered from PlayerCapabilityCache, which loadLibrariesOnce refreshes on a pool thread after
 * loading.
 */
package com.media.tronplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.media.tronplayer.misc.CodecNameCache;
import com.media.tronplayer.misc.CodecNameParser;
import com.media.tronplayer.misc.IMediaDataSource;
import com.media.tronplayer.misc.TronTrackInfo;
import com.media.tronplayer.net.PlayerDNSProxy;
import com.media.tronplayer.property.CoreParameter;
import com.media.tronplayer.property.ICoreParameter;
import com.media.tronplayer.source.CoreDataSource;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.almighty.yuv.YuvLoader;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.LogShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.tronav.TronAvLoader;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoUtil;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.util.SoLoaderUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class TronMediaPlayer extends AbstractMediaPlayer {
    private final static String TAG = "TronMediaPlayer";

    /**
     * Default loader, used by the no-arg constructor and by the static loaders (loadLib,
     * getRtcLiveApiLevel, updatePlayerCapabilityCache); loadLibrariesOnce also falls back to it
     * when given null.
     */
    private static final TronLibLoader sLocalLibLoader = new TronLibLoader() {
        @Override
        public void loadLibrary(String lib) {
            SoLoaderUtil.loadSo(lib);
        }
    };

    /**
     * Set only at the end of a successful loadLibrariesOnce and never cleared; volatile so the
     * unsynchronized fast-path check in loadLibrariesOnce sees the write made under the class
     * lock.
     */
    private static volatile boolean mIsLibLoaded = false;

    /**
     * Progress marker for library loading. It is 0 before loading and after a successful load;
     * otherwise it holds the value reached when loading stopped. initPlayer and loadLibrariesOnce
     * make the transitions, and getLibLoadFailedCode reads it.
     */
    private static volatile int sLibLoadFailedCode = 0;

    /**
     * Handler on the constructing thread's looper, or else the main looper. Every native event is
     * re-delivered through it; it is null only when neither looper exists, and then posted events
     * are dropped.
     */
    private PddHandler mEventPddHandler;

    /**
     * Last path given to setDataSource(String). It becomes null after
     * setDataSource(IMediaDataSource), and onNativeInvoke uses it to fill in a missing file name
     * for direct-IP lookups.
     */
    private String mDataSource;


    /**
     * Keys into mTimeMap. prepare, prepareAsync and start record the begin time; MEDIA_PREPARED
     * and MEDIA_INFO_VIDEO_RENDERING_START events arriving through postEventFromNative record the
     * end.
     */
    public static final String PREPARED_TIME_DURATION = "prepared_time_duration";

    public static final String START_TIME_DURATION = "start_time_duration";

    /**
     * Per key, a two-slot array [beginMillis, elapsedMillis]. It is concurrent because begin is
     * written by whoever calls prepare or start, and end by the thread calling
     * postEventFromNative.
     */
    private ConcurrentHashMap<String, Long[]> mTimeMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Integer, String> sVersionMap = new ConcurrentHashMap<>(2);

    /**
     * handleEventCallback reads this and drops events while it is 0; no Java code in this class
     * assigns it.
     */
    private long mNativeMediaPlayer;
    private long mNativeMediaDataSource;
    private long mNativeAndroidIO;

    private int mNativeSurfaceTexture;
    private int mListenerContext;


    /**
     * Set in initPlayer to "@" plus the hex core address and a trailing space, once native_setup
     * has run.
     */
    private volatile String LOG_PREFIX = "";



    /**
     * Width and height come from MEDIA_SET_VIDEO_SIZE messages in handleEventCallback, and reset
     * sets them back to 0.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;

    //每个播放实例一个addr, 用于打印log时唯一标识一个实例
    private String mCorePlayerAddr;

    /**
     * Guards native_init so it runs once per process; only the synchronized initNativeOnce writes
     * it.
     */
    private static volatile boolean mIsNativeInitialized = false;


    /**
     * Message.what values for events from postEventFromNative, forwarded unchanged to the
     * messenger. MEDIA_SET_VIDEO_SIZE also updates the cached video size, and MEDIA_PREPARED and
     * MEDIA_INFO drive the Java timing in saveTime.
     */
    public static final int MEDIA_NOP = 0;
    public static final int MEDIA_PREPARED = 1;
    public static final int MEDIA_PLAYBACK_COMPLETE = 2;
    public static final int MEDIA_BUFFERING_UPDATE = 3;
    public static final int MEDIA_SEEK_COMPLETE = 4;
    public static final int MEDIA_SET_VIDEO_SIZE = 5;
    public static final int MEDIA_TIMED_TEXT = 99;
    public static final int MEDIA_ERROR = 100;
    public static final int LOAD_PLAYER_FAILED = 10;
    public static final int MEDIA_EXCEPTION = 160;
    public static final int MEDIA_INFO = 200;
    public static final int MEDIA_PROGRESS = 7;
    public static final int MEDIA_YUV_DATA = 3000;
    public static final int MEDIA_PCM_DATA = 4000;
    public static final int MEDIA_STREAM_GEAR = 400;
    public static final int MEDIA_USER_DEFINED_DATA = 300;


    protected static final int MEDIA_SET_VIDEO_SAR = 10001;

    // ----------------------------------------
    // options

    public static final int OPT_CATEGORY_FORMAT = 1;
    /**
     * Categories for setOption; getEnhanceExpConfig sends its flag under OPT_CATEGORY_PLAYER.
     */
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int OPT_CATEGORY_PRELOADER_NET = 5;

    /**
     * Property ids for the native getters and setters. getProperty pairs PROP_FLOAT_ ids with the
     * float variants and PROP_INT64_ ids with the long variants. These ids are a separate
     * namespace from the event codes, even where numbers coincide, as with MEDIA_SET_VIDEO_SAR.
     */
    public static final int PROP_FLOAT_VIDEO_DECODE_FRAMES_PER_SECOND = 10001;
    public static final int PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND = 10002;
    public static final int PROP_FLOAT_PLAYBACK_RATE = 10003;
    public static final int PROP_FLOAT_AVDELAY = 10004;
    public static final int PROP_FLOAT_AVDIFF = 10005;
    public static final int PROP_FLOAT_PLAYBACK_VOLUME = 10006;
    public static final int PROP_FLOAT_DROP_FRAME_RATE = 10007;
    public static final int PROP_FLOAT_ADJUST_MIN_RATE = 20501;
    public static final int PROP_FLOAT_ADJUST_MAX_RATE = 20502;

    public static final int PROP_INT64_SELECTED_VIDEO_STREAM = 20001;
    public static final int PROP_INT64_SELECTED_AUDIO_STREAM = 20002;
    public static final int PROP_INT64_SELECTED_TIMEDTEXT_STREAM = 20011;

    public static final int PROP_INT64_VIDEO_DECODER = 20003;
    public static final int PROP_INT64_AUDIO_DECODER = 20004;

    public static final int PROPV_DECODER_UNKNOWN = 0;

    public static final int PROPV_DECODER_AVCODEC = 1;
    public static final int PROPV_DECODER_MEDIACODEC = 2;
    public static final int PROPV_DECODER_VIDEOTOOLBOX = 3;

    public static final int PROP_INT64_BIT_RATE = 20100;
    public static final int PROP_INT64_VARIABLE_BIT_RATE = 20110;
    public static final int PROP_INT64_AVERAGE_BIT_RATE = 20111;

    public static final int PROP_INT64_REPORT_QOE_PREPARE_TIME = 20114;
    public static final int PROP_INT64_REPORT_QOE_START_TIME = 20115;
    public static final int PROP_INT64_REPORT_ON_VIDEO_DISPLAYED_TIME = 20116;
    public static final int PROP_INT64_REPORT_ENTER_BACKGROUND_TIME = 20117;
    public static final int PROP_INT64_REPORT_ENTER_FOREGROUND_TIME = 20118;
    public static final int PROP_INT64_REPORT_IS_APP_DEBUG = 20120;
    public static final int PROP_INT64_REPORT_ENABLE_FADE_SET = 20121;
    public static final int PROP_INT64_REPORT_IN_BACKGROUND = 20122;
    public static final int PROP_INT64_REPORT_ENABLE_FADE_SET_LEVEL = 20123;

    public static final int PROP_INT64_VIDEO_CACHED_DURATION = 20005;
    public static final int PROP_INT64_AUDIO_CACHED_DURATION = 20006;
    public static final int PROP_INT64_VIDEO_CACHED_BYTES = 20007;
    public static final int PROP_INT64_AUDIO_CACHED_BYTES = 20008;
    public static final int PROP_INT64_VIDEO_CACHED_PACKETS = 20009;
    public static final int PROP_INT64_AUDIO_CACHED_PACKETS = 20010;

    public static final int PROP_INT64_LATEST_SEEK_LOAD_DURATION = 20300;

    public static final int PROP_INT64_DECODE_AVG_TIME = 20700;
    public static final int PROP_INT64_DECODE_FRAME_CNT = 20701;
    public static final int PROP_INT64_RENDER_FRAME_CNT = 20702;

    public static final int PROP_INT64_LOW_LATENCY_MODE = 20401;
    public static final int PROP_INT64_PLAY_POSITION_NOTIFY_INTERVAL = 20402;
    public static final int PROP_INT64_PLAY_POSITION_NOTIFY_ENABLED = 20403;
    public static final int PROP_INT64_PLAY_LOOP = 20404;
    public static final int PROP_INT64_PLAY_INFINITE_LOOP = 20405;
    public static final int PROP_INT64_VIDEO_BITRATE = 20406;
    public static final int PROP_INT64_LIVE_END_SHOW = 20407;

    public static final int PROP_INT64_VCODEC_HEVC = 30001;

    /**
     * 由native中获取播放旁路一些参数
     */
    public static final int PROP_FLOAT_AVG_TCP_SPEED = 12142;
    public static final int PROP_FLOAT_GOP = 12143;
    public static final int PROP_INT64_TCP_SPEED = 20200;

    public static final int PROP_INT64_IMMEDIATE_RECONNECT = 20211;
    public static final int PROP_INT64_REPORT_VIDEO_FAST_FORWARD_DURATION = 20644;
    public static final int PROP_INT64_CORE_PLAYER_ADDR = 20645;

    //获取DNS解析类型
    public static final int PROP_INT64_DNS_TYPE = 12158;
    //获取开始连接时起始IP的地址
    public static final int PROP_INT64_IP_FAMILY = 12160;
    //获取当前音频解码的位置
    public static final int PROP_INT64_CUR_AUDIO_VALUE = 12162;

    /**
     * Native timestamps read by getInnerPrepareDuration and getInnerStartDuration; those durations
     * are plain differences between them.
     */
    public static final int PROP_INT64_MEDIA_INFO_VIDEO_RENDERING_START = 12138;
    public static final int PROP_INT64_MEDIA_PREPARED = 12139;
    public static final int PROP_INT64_START_TIME = 12140;
    public static final int PROP_INT64_PREPARE_TIME = 12141;

    public static final int PROP_INT64_HTTP_OPEN_DUR = 12155;
    public static final int PROP_INT64_TCP_CONN_DUR = 12150;
    public static final int PROP_INT64_QOE_START_TIME = 12145;

    public static final int PROP_INT64_ASYNC_STATISTIC_BUF_BACKWARDS = 20201;
    public static final int PROP_INT64_ASYNC_STATISTIC_BUF_FORWARDS = 20202 ;
    public static final int PROP_INT64_ASYNC_STATISTIC_BUF_CAPACITY = 20203 ;
    public static final int PROP_INT64_TRAFFIC_STATISTIC_BYTE_COUNT = 20204 ;
    public static final int PROP_INT64_CACHE_STATISTIC_PHYSICAL_POS = 20205 ;
    public static final int PROP_INT64_CACHE_STATISTIC_FILE_FORWARDS = 20206 ;
    public static final int PROP_INT64_CACHE_STATISTIC_FILE_POS = 20207 ;
    public static final int PROP_INT64_CACHE_STATISTIC_COUNT_BYTES = 20208 ;
    public static final int PROP_INT64_LOGICAL_FILE_SIZE = 20209 ;
    public static final int PROP_INT64_SHARE_CACHE_DATA = 20210 ;

    public static final int PROP_INT64_LAS_BEST_BITRATE = 20630 ;
    public static final int PROP_INT64_LAS_CUR_BITRATE = 20631 ;
    public static final int PROP_INT64_LAS_BUFFER_SPEED = 20632 ;

    public static final String FIRST_VIDEO_FRAME_RENDERING_DURATION = "first_video_frame_rendering_duration" ;
    public static final String FST_REALLY_START_DUR = "fst_really_start_dur" ;

    // ----------------------------------------
    public static final int TRON_LOG_UNKNOWN = 0;
    public static final int TRON_LOG_DEFAULT = 1;
    public static final int TRON_LOG_VERBOSE = 2;
    public static final int TRON_LOG_DEBUG = 3;
    public static final int TRON_LOG_INFO = 4;
    public static final int TRON_LOG_WARN = 5;
    public static final int TRON_LOG_ERROR = 6;
    public static final int TRON_LOG_FATAL = 7;
    public static final int TRON_LOG_SILENT = 8;

    public static final int SDL_FCC_YV12 = 0x32315659; // YV12
    public static final int SDL_FCC_RV16 = 0x36315652; // RV16 (RGB565)
    public static final int SDL_FCC_RV32 = 0x32335652;

    /**
     * Receiver for handler events and for native invocations this class does not answer itself;
     * every use checks it for null.
     */
    private IMessenger mMessenger;

    public TronMediaPlayer() {
        this(sLocalLibLoader);
    }

    public TronMediaPlayer(TronLibLoader libLoader) {
        initPlayer(libLoader);
    }

    private void initPlayer(TronLibLoader libLoader) {
        // If the libraries are not loaded and nothing has failed yet, the code becomes 4. A
        // successful TronAvLoader.loadTronav then resets only a 4 back to 0, so any other nonzero
        // code from an earlier load attempt is kept.
        if (!isLibLoaded() && sLibLoadFailedCode == 0) {
            sLibLoadFailedCode = 4;
        }

        if (TronAvLoader.loadTronav() && sLibLoadFailedCode == 4) {
            sLibLoadFailedCode = 0;
        }

        // Both steps run once per process. If the library loader throws, the exception leaves the
        // constructor before a handler or native player exists.
        loadLibrariesOnce(libLoader);

        initNativeOnce();

        // Events are delivered on the constructing thread when it has a looper, otherwise on the
        // main thread. EventCallback holds the player weakly so queued messages do not keep it
        // alive.
        Looper looper = Looper.myLooper();

        if (looper != null) {
            mEventPddHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, looper).callback(new EventCallback(this)).build();
        } else {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                mEventPddHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, mainLooper).callback(new EventCallback(this)).build();
            } else {
                mEventPddHandler = null;
            }
        }

        // Native setup gets a WeakReference rather than this, so the player can still be
        // collected; the static callbacks unwrap it and ignore events once it is cleared. The core
        // address can only be read after setup. For example, a property value of 3054 gives the
        // address "bee" and the prefix "@bee ".
        native_setup(new WeakReference<TronMediaPlayer>(this));
        mCorePlayerAddr = Long.toHexString(_getPropertyLong(PROP_INT64_CORE_PLAYER_ADDR, 0L));
        LOG_PREFIX = "@" + mCorePlayerAddr + " ";
    }

    /**
     * Returns the progress code maintained by initPlayer and loadLibrariesOnce; it is also 0
     * before any load has been attempted.
     */
    public static int getLibLoadFailedCode() {
        return sLibLoadFailedCode;
    }


    public static native void native_setLogLevel(int level);

    @Override
    public void setDataSource(String path) {
        // Remembers the path, then passes it on with null header keys and values.
        mDataSource = path;
        _setDataSource(path, null, null);
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {
        // Clears the remembered path, so getDataSource returns null for stream sources.
        mDataSource = null;
        _setDataSource(mediaDataSource);
    }

    /**
     * Dispatches on dataSource.type. A null source or an unknown type does nothing, and the fd
     * branch leaves the remembered path unchanged.
     */
    public void setDatasource(CoreDataSource dataSource) {
        if (dataSource != null) {
            switch (dataSource.type) {
                case CoreDataSource.TYPE_MEDIADATASOURCE:
                    setDataSource(dataSource.mediaDataSource);
                    break;
                case CoreDataSource.TYPE_PATH:
                    setDataSource(dataSource.path);
                    break;
                case CoreDataSource.TYPE_FD:
                    _setDataSourceFd(dataSource.fd);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public native void setVolume(float leftVolume, float rightVolume);

    /**
     * Maps the flag to 1 or 0 for native; an Exception from the native call is printed and
     * swallowed.
     */
    public void setUserDataDecoderEnabled(boolean enable) {
        try {
            if (enable) {
                _setUserDataDecoderEnabled(1);
            } else {
                _setUserDataDecoderEnabled(0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addBitStreamList(Object buffer,long size){
        _addBitStreamList(buffer,size);
    }

    public void setPreCreateCodecInfo(String codec, boolean firstframe, boolean secondframe) {
        _setPreCreateCodecInfo(codec, firstframe, secondframe);
    }

    /**
     * Static, so it works before any player exists. It first tries tronavx, possibly waiting on a
     * worker thread, then the player library, and asks native to pre-create codecs only when the
     * library is loaded.
     */
    public static void preCreateMediaCodec(String[] codecs) {
        loadTronAVXAsync();
        if (loadLib()) {
            _preCreateMediaCodec(codecs);
        }
    }


    @Override
    public native int seekTo(long msec);

    @Override
    public native boolean isPlaying();

    @Override
    public native long getCurrentPosition(boolean precisely);

    @Override
    public native long getDuration();

    public native int _prepareAsync();

    @Override
    public void prepare() {
        // Starts the Java-side prepare timer, then calls the same native prepare as prepareAsync
        // but discards its return code.
        setTimeBegin(PREPARED_TIME_DURATION);
        _prepareAsync();
    }

    @Override
    public int prepareAsync() {
        setTimeBegin(PREPARED_TIME_DURATION);
        return _prepareAsync();
    }

    @Override
    public int start() {
        // Restarting the timer here means getTime(START_TIME_DURATION) measures from the latest
        // start call to the first video frame after it.
        setTimeBegin(START_TIME_DURATION);
        return _start();
    }

    @Override
    public int pause() {
        return _pause();
    }

    @Override
    public boolean isCorePaused() {
        return _isCorePaused();
    }

    @Override
    public int stop() {
        return _stop();
    }


    @Override
    public int release() {
        return _release();
    }

    @Override
    public void reset() {
        // The native reset runs first. Then every pending message and runnable on the handler is
        // dropped, including messenger runnables posted by onNativeInvoke, so events queued before
        // the reset are not delivered afterwards.
        _reset();

        if (mEventPddHandler != null) {
            mEventPddHandler.removeCallbacksAndMessages(null);
        }

        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    public native void _setDataSource(IMediaDataSource mediaDataSource);

    public native void _setDataSource(String path, String[] keys, String[] values);

    public native void _setDataSourceFd(int fd);

    public String getCorePlayerAddr() {
        return mCorePlayerAddr;
    }

    /**
     * Difference of two native timestamps: prepare at 1000 and prepared at 1240 gives 240. A
     * timestamp the core has not reported enters the subtraction as its default 0.
     */
    public long getInnerPrepareDuration() {
        long prepareTime = _getPropertyLong(PROP_INT64_PREPARE_TIME, 0L);
        return _getPropertyLong(PROP_INT64_MEDIA_PREPARED, 0L) - prepareTime;
    }

    /**
     * Measures from start to the first rendered video frame. For example, start 0, prepared 1240
     * and first frame 1500 gives 260, because a zero start time makes the prepared time the base.
     */
    public long getInnerStartDuration() {
        long startTime = _getPropertyLong(PROP_INT64_START_TIME, 0L);
        // 没有start时间时以prepared时间为起点
        return _getPropertyLong(PROP_INT64_MEDIA_INFO_VIDEO_RENDERING_START, 0L)
                - (startTime == 0L ? _getPropertyLong(PROP_INT64_MEDIA_PREPARED, 0L) : startTime);
    }

    @Override
    public void setSurface(Surface surface) {
        _setVideoSurface(surface);
    }

    /**
     * Takes the WeakReference set up by native_setup as an Object; a null reference or a collected
     * player drops the event. A MEDIA_INFO carrying MEDIA_INFO_STARTED_AS_NEXT restarts playback
     * right here, before the event is queued.
     */
    @SuppressWarnings("unused")
    private static void postEventFromNative(Object weakThiz, int what,
                                            int arg1, int arg2, Object obj) {
        if (weakThiz == null)
            return;

        TronMediaPlayer player = (TronMediaPlayer)((WeakReference) weakThiz).get();
        if (player == null) {

            return;
        }


        if (what == TronMediaPlayer.MEDIA_INFO) {
            if (arg1 == MEDIA_INFO_STARTED_AS_NEXT){
                player.start();
            }
        }
        // Timing is recorded on the calling thread before the message is queued, so the elapsed
        // value excludes any handler queue delay.
        player.saveTime(what, arg1);
        if (player.mEventPddHandler != null) {
            // what, arg1, arg2 and obj travel unchanged to handleEventCallback; without a handler
            // the event is lost.
            Message message = player.mEventPddHandler.obtainMessage("TronMediaPlayer#postEventFromNative", what, arg1, arg2, obj);
            player.mEventPddHandler.sendMessage("TronMediaPlayer#postEventFromNative", message);
        }
    }

    /**
     * Closes the prepare timer on MEDIA_PREPARED, and the start timer on MEDIA_INFO with
     * MEDIA_INFO_VIDEO_RENDERING_START; other events leave both timers alone.
     */
    private void saveTime(int what, int arg1) {
        switch (what) {
            case MEDIA_PREPARED:
                setTimeEnd(PREPARED_TIME_DURATION);
                break;
            case MEDIA_INFO:
                if (arg1 == MEDIA_INFO_VIDEO_RENDERING_START) {
                    setTimeEnd(START_TIME_DURATION);
                }
                break;
            default:
        }
    }

    /**
     * Overwrites any previous entry with [now, 0], so an earlier measured duration for the key is
     * discarded until the new one ends.
     */
    private void setTimeBegin(String key) {
        if (!TextUtils.isEmpty(key)) {
            mTimeMap.put(key, new Long[]{System.currentTimeMillis(), 0L});
        }
    }

    /**
     * Acts only on a running timer (begin > 0). It stores the elapsed millis in slot 1 and zeroes
     * slot 0, so a repeated end event cannot overwrite the first measurement. Example: begin 5000
     * and end at 5320 leaves [0, 320].
     */
    private void setTimeEnd(String key) {
        if (!TextUtils.isEmpty(key)) {
            Long[] value = mTimeMap.get(key);
            if (value != null && value.length > 1 && value[0] > 0) {
                value[1] = System.currentTimeMillis() - value[0];
                value[0] = 0L;
                mTimeMap.put(key, value);
            }
        }
    }

    /**
     * Returns the measured millis, or null while the timer is still running, was never started, or
     * measured exactly 0.
     */
    public Long getTime(String key) {
        Long[] value = mTimeMap.get(key);
        if (value != null && value.length >= 2 && value[1] !=0) {
            return value[1];
        }
        return null;
    }

    /**
     * Chooses a codec by MIME type from CodecNameCache, falling back to CodecNameParser on a miss
     * and caching that result; profile and level are only logged.
     */
    public static class DefaultMediaCodecSelector implements OnMediaCodecSelectListener {
        public static final DefaultMediaCodecSelector sInstance =
                new DefaultMediaCodecSelector();

        @Override
        public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
            LogShell.getInstance().info(TAG, String.format(Locale.US, "onSelectCodec: mime=%s, profile=%d, level=%d", mimeType, profile, level));
            String cachedCodecName = CodecNameCache.getInstance().getCachedCodecName(mimeType);
            // An empty cached name counts as a miss, so an empty parser result is parsed again on
            // every call.
            if (!TextUtils.isEmpty(cachedCodecName)) {
                LogShell.getInstance().info(TAG, "get Cached CodecName:" + cachedCodecName);
                return cachedCodecName;
            } else {
                cachedCodecName = CodecNameParser.parseCodecName(mimeType);
                CodecNameCache.getInstance().cacheCodecName(mimeType, cachedCodecName);
                return cachedCodecName;
            }
        }
    }

    public interface OnMediaCodecSelectListener {
        String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level);
    }

    /**
     * Codec selection always goes through the shared DefaultMediaCodecSelector. It returns null
     * when the argument is not a WeakReference or the player was collected.
     */
    @SuppressWarnings("unused")
    private static String onSelectCodec(Object weakThiz, String mimeType, int profile, int level) {
        if (weakThiz == null || !(weakThiz instanceof WeakReference<?>))
            return null;

        TronMediaPlayer player = (TronMediaPlayer)((WeakReference<?>) weakThiz).get();
        if (player == null) {
            return null;
        }

        return DefaultMediaCodecSelector.sInstance.onMediaCodecSelect(player, mimeType, profile, level);
    }

    public Bundle getMediaMeta() {
        return _getMediaMeta();
    }

    public Bundle getTrackerBundle() {
        return _getTrackerBundle();
    }

    public void setOption(int category, String name, String value) {
        _setOption(category, name, value);
    }

    public void setOption(int category, String name, long value) {
        _setOption(category, name, value);
    }

    public void setOption(int category, String name, float value) {
        _setOption(category, name, value);
    }

    @Override
    public void setBusinessInfo(String configId, String businessId) {
        // Only a non-empty configId can turn on enhancement; businessId appears only in the log
        // line.
        getEnhanceExpConfig(configId, businessId);
    }

    private void getEnhanceExpConfig(String configId, String businessId) {
        if (TextUtils.isEmpty(configId)) {
            return;
        }

        // The experiment key is built from configId. When enabled, enableEnhance=1 is sent as a
        // player option; nothing is sent when disabled, so an earlier 1 is never reset here.
        boolean isEnhance = InnerPlayerGreyUtil.enableVideoEnhance("pinduoduo_Android." + configId + ".enable_video_enhance");

        if (isEnhance) {
            setOption(OPT_CATEGORY_PLAYER, "enableEnhance", 1L);
            LogShell.getInstance().info(TAG, "player#pai# getEnhanceExpConfig businessId:" + configId + " subBusinessId:" + businessId + " enable:" + isEnhance);
        }
    }
    public void setProperty(int type, long value)
    {
        _setPropertyLong(type, value);
    }

    public long getPropertyLong(int type, long value)
    {
        return _getPropertyLong(type, value);
    }

    public float getPropertyFloat(int type, float value)
    {
        return _getPropertyFloat(type, value);
    }

    public void setProperty(int type, float value)
    {
        _setPropertyFloat(type, value);
    }


    /**
     * Collects a group of native properties, chosen by type, into a fresh CoreParameter; an
     * unknown type returns an empty parameter. Consumers look values up by these exact key
     * strings, and a prefix does not always match the stored type: the float frame rates sit under
     * int64_ keys.
     */
    public ICoreParameter getProperty(int type) {
        ICoreParameter parameter = new CoreParameter();
        switch (type) {
            case CoreParameter.PropertyType.PROPERTY_TYPE_TRACK_INFO:
                parameter.setObject("obj_track_info", getTrackInfo());
                break;
            case CoreParameter.PropertyType.PROPERTY_TYPE_DECODER_INFO:
                // True only when the native value is exactly 1.
                parameter.setBoolean("bool_is_h265",
                        getPropertyLong(PROP_INT64_VCODEC_HEVC, 0) == 1);
                parameter.setInt32("int32_video_decode",
                        (int) getPropertyLong(PROP_INT64_VIDEO_DECODER, 0));
                break;
            case CoreParameter.PropertyType.PROPERTY_TYPE_HUD_INFO:
                parameter.setInt64("int64_bitrate", getPropertyLong(PROP_INT64_BIT_RATE, 0));
                parameter.setInt64("int64_variable_bitrate", getPropertyLong(PROP_INT64_VARIABLE_BIT_RATE, 0));
                parameter.setInt64("int64_avg_bitrate", getPropertyLong(PROP_INT64_AVERAGE_BIT_RATE, 0));
                parameter.setFloat("int64_drop_frame_rate", getPropertyFloat(PROP_FLOAT_DROP_FRAME_RATE, 0));
                break;
            case CoreParameter.PropertyType.PROPERTY_TYPE_MEDIA_META:
                parameter.setObject("obj_media_meta", getMediaMeta());
                break;
            case CoreParameter.PropertyType.PROPERTY_TYPE_TCP_SPEED:
                parameter.setInt64("int64_tcp_speed", getPropertyLong(PROP_INT64_TCP_SPEED, 0));
                parameter.setFloat("float_avg_tcp_speed", getPropertyFloat(PROP_FLOAT_AVG_TCP_SPEED, 0));
                parameter.setFloat("float_gop_time", getPropertyFloat(PROP_FLOAT_GOP, 0));
                break;
            case CoreParameter.PropertyType.PROPERTY_TYPE_VIDEO_FAST_FORWARD_DURATION:
                parameter.setInt64("int64_vff_duraion", getPropertyLong(PROP_INT64_REPORT_VIDEO_FAST_FORWARD_DURATION, 0));
                break;
            case CoreParameter.PropertyType.PROPERTY_TYPE_AV_CACHE:
                parameter.setInt64("int64_video_cache_dur", getPropertyLong(PROP_INT64_VIDEO_CACHED_DURATION, 0));
                parameter.setInt64("int64_video_cache_byte", getPropertyLong(PROP_INT64_VIDEO_CACHED_BYTES, 0));
                parameter.setInt64("int64_video_cache_pkt", getPropertyLong(PROP_INT64_VIDEO_CACHED_PACKETS, 0));

                parameter.setInt64("int64_audio_cache_dur", getPropertyLong(PROP_INT64_AUDIO_CACHED_DURATION, 0));
                parameter.setInt64("int64_audio_cache_byte", getPropertyLong(PROP_INT64_AUDIO_CACHED_BYTES, 0));
                parameter.setInt64("int64_audio_cache_pkt", getPropertyLong(PROP_INT64_AUDIO_CACHED_PACKETS, 0));
                break;
            case CoreParameter.PropertyType.PROPERTY_TYPE_FPS_INFO:
                parameter.setFloat("int64_video_render_fps", getPropertyFloat(PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND, 0F));
                parameter.setFloat("int64_video_decode_fps", getPropertyFloat(PROP_FLOAT_VIDEO_DECODE_FRAMES_PER_SECOND, 0F));
                parameter.setFloat("int64_drop_frame_rate", getPropertyFloat(PROP_FLOAT_DROP_FRAME_RATE, 0));
                break;
            case CoreParameter.PropertyType.PROPERTY_TYPE_AV_DIFF:
                parameter.setFloat("float_av_diff", getPropertyFloat(PROP_FLOAT_AVDIFF, 0));
                parameter.setFloat("float_av_delay", getPropertyFloat(PROP_FLOAT_AVDELAY, 0));
                break;
            // Combines values also found in other groups. Each getter queries native separately,
            // so the values are not taken as a single snapshot.
            case CoreParameter.PropertyType.PROPERTY_TYPE_TIMER_REPORT_VALUE:
                parameter.setInt64("int64_video_cache_dur", getPropertyLong(PROP_INT64_VIDEO_CACHED_DURATION, 0));
                parameter.setInt64("int64_audio_cache_dur", getPropertyLong(PROP_INT64_AUDIO_CACHED_DURATION, 0));
                parameter.setInt64("int64_tcp_speed", getPropertyLong(PROP_INT64_TCP_SPEED, 0));
                parameter.setFloat("int64_video_render_fps", getPropertyFloat(PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND, 0F));
                parameter.setFloat("float_av_diff", getPropertyFloat(PROP_FLOAT_AVDIFF, 0));
                parameter.setInt64("int64_cur_audio_value", getPropertyLong(PROP_INT64_CUR_AUDIO_VALUE, 0));
                break;
            case CoreParameter.PropertyType.PROPERTY_TYPE_FINAL_REPORT_VAL:
                parameter.setInt64("int64_cur_audio_value", getPropertyLong(PROP_INT64_CUR_AUDIO_VALUE, 0));
                parameter.setInt32("int32_video_decode", (int) getPropertyLong(PROP_INT64_VIDEO_DECODER, 0));
                parameter.setFloat("float_avg_tcp_speed", getPropertyFloat(PROP_FLOAT_AVG_TCP_SPEED, 0));
                // Adds the whole native tracker bundle next to the scalar values.
                parameter.setObject("obj_track_bundle", getTrackerBundle());
                break;
            case CoreParameter.PropertyType.PROPERTY_TYPE_GET_DECODE_FRAME_CNT:
                parameter.setInt64("int64_decode_frame_cnt", getPropertyLong(PROP_INT64_DECODE_FRAME_CNT, 0));
                break;
            case CoreParameter.PropertyType.PROPERTY_TYPE_GET_RENDER_FRAME_CNT:
                parameter.setInt64("int64_render_frame_cnt", getPropertyLong(PROP_INT64_RENDER_FRAME_CNT, 0));
                break;
            case CoreParameter.PropertyType.PROPERTY_TYPE_TRAFFIC:
                parameter.setInt64("int64_traffic_value", getPropertyLong(PROP_INT64_TRAFFIC_STATISTIC_BYTE_COUNT, 0));
                break;
            default:
                break;
        }
        return parameter;
    }

    /**
     * native回调的事件、控制码及参数键
     */
    public interface OnNativeInvokeListener {
        /**
         * Codes compared with the what argument of onNativeInvoke. EVENT_YUV_DATA and
         * EVENT_PCM_DATA equal MEDIA_YUV_DATA and MEDIA_PCM_DATA, so the re-posted messages match
         * either constant.
         */
        int CTRL_WILL_TCP_OPEN = 0x20001;
        int CTRL_DID_TCP_OPEN = 0x20002;
        int CTRL_WILL_HTTP_OPEN = 0x20003;
        int CTRL_WILL_LIVE_OPEN = 0x20005;
        int CTRL_WILL_CONCAT_RESOLVE_SEGMENT = 0x20007;

        int SELECT_CODEC = 0x40000;

        int EVENT_YUV_DATA = 3000;
        int EVENT_PCM_DATA = 4000;
        String YUV_DATA = "yuv";
        String PCM_DATA = "pcm";
        int EVENT_WILL_HTTP_OPEN = 0x1;
        int EVENT_DID_HTTP_OPEN = 0x2;
        int EVENT_WILL_HTTP_SEEK = 0x3;
        int EVENT_DID_HTTP_SEEK = 0x4;
        int CTRL_GET_DIRECT_IP = 0x20009;
        int CTRL_GET_HIJACK_INFO = 0x20010;
        int CTRL_302_WHITE_HOST = 0x20011;
        String ARG_ERROR = "error";
        String ARG_FAMILIY = "family";
        String ARG_HTTP_CODE = "http_code";
        String ARG_IP = "ip";
        String ARG_PORT = "port";
        String ARG_FILE_SIZE = "file_size";
        String ARG_RETRY_COUNTER = "retry_counter";
        String ARG_SEGMENT_INDEX = "segment_index";
        String ARG_FD = "fd";
        String ARG_OFFSET = "offset";
        String ARG_URL = "url";
    }

    /**
     * Unlike the other callbacks, a missing or collected player throws IllegalStateException
     * instead of being ignored. HTTP/TCP open events go to the messenger later and are reported
     * handled at once. The three DNS requests are answered through PlayerDNSProxy. Every other
     * code, frame data included, goes to the messenger synchronously and yields false when none is
     * set.
     */
    private static boolean onNativeInvoke(Object weakThiz, int what, final Bundle args) {
        if (weakThiz == null || !(weakThiz instanceof WeakReference<?>))
            throw new IllegalStateException("<null weakThiz>.onNativeInvoke()");

        final TronMediaPlayer player = (TronMediaPlayer)((WeakReference<?>) weakThiz).get();
        if (player == null)
            throw new IllegalStateException("<null weakPlayer>.onNativeInvoke()");

        // This branch has no return: after queuing, control reaches the final messenger call, so
        // frame data reaches the messenger both as a handler message and directly.
        if (what == OnNativeInvokeListener.EVENT_YUV_DATA ||
                what == OnNativeInvokeListener.EVENT_PCM_DATA) {
            if (player.mEventPddHandler != null) {
                Message message = player.mEventPddHandler.obtainMessage("TronMediaPlayer#onNativeInvoke", what, 0, 0, args);
                player.mEventPddHandler.sendMessage("TronMediaPlayer#onNativeInvoke", message);
            }
        } else if (what == OnNativeInvokeListener.EVENT_WILL_HTTP_OPEN
                || what == OnNativeInvokeListener.EVENT_DID_HTTP_OPEN
                || what == OnNativeInvokeListener.CTRL_WILL_TCP_OPEN
                || what == OnNativeInvokeListener.CTRL_DID_TCP_OPEN) {

            // The runnable reads mMessenger when it runs, not when the event arrives, and passes
            // along the same Bundle instance the caller supplied.
            if (player.mEventPddHandler != null) {
                player.mEventPddHandler.post("TronMediaPlayer#onNativeInvoke", new Runnable() {
                    @Override
                    public void run() {
                        if (player.mMessenger != null) {
                            player.mMessenger.onNativeInvoke(what, args);
                        }
                    }
                });
            }
            return true;
        } else if (what == OnNativeInvokeListener.CTRL_GET_DIRECT_IP) {
            // Fills in the current data source as file_name when the caller left it empty; with a
            // stream source that value is null. Returns true when getDirectIP returns a positive
            // value.
            String filename = args.getString("file_name");
            if (TextUtils.isEmpty(filename)) {
                args.putString("file_name", player.getDataSource());
            }
            return PlayerDNSProxy.getDirectIP(args) > 0 ? true : false;
        } else if (what == OnNativeInvokeListener.CTRL_GET_HIJACK_INFO) {
            // The results of these two PlayerDNSProxy calls are not used; the invocation is
            // reported as handled either way.
            PlayerDNSProxy.getHijackInfo(args);
            return true;
        } else if (what == OnNativeInvokeListener.CTRL_302_WHITE_HOST) {
            PlayerDNSProxy.is302WhiteHost(args);
            return true;
        }

        return player.mMessenger != null && player.mMessenger.onNativeInvoke(what, args);
    }

    /**
     * Static synchronized, so concurrent constructors run native_init exactly once. The flag is
     * set only after native_init returns, so if it throws the flag stays false and the next
     * constructor retries.
     */
    private static synchronized void initNativeOnce() {
        if (!mIsNativeInitialized) {
            native_init();
            mIsNativeInitialized = true;
        }
    }

    private native int _start();
    private native int _pause();
    private native boolean _isCorePaused();
    private native Bundle _getMediaMeta();
    private native void _setPreCreateCodecInfo(String codec, boolean firstframe, boolean secondframe);
    private native float _getPropertyFloat(int item, float default_value);
    private native void _setPropertyFloat(int item, float value);
    private native long _getPropertyLong(int item, long default_value);
    private native void _setPropertyLong(int item, long value);
    private native int _stop();
    private native int _release();
    private native void _reset();
    private native void _setVideoSurface(Surface sh);
    private native static void _preCreateMediaCodec(String codec[]);
    private native void _setUserDataDecoderEnabled(int value);

    public static boolean isLibLoaded() {
        return mIsLibLoaded;
    }

    /**
     * Never throws: any Throwable from loading is logged, and the result is whether the library is
     * loaded afterwards.
     */
    public static boolean loadLib() {
        try {
            loadLibrariesOnce(sLocalLibLoader);
        } catch (Throwable ignore) {
            LogShell.getInstance().warn(TAG,"load failed");
        }

        return isLibLoaded();
    }

    /**
     * Returns 0 when the library is not loaded after the attempt, otherwise the native value.
     */
    static int getRtcLiveApiLevel() {
        try {
            loadLibrariesOnce(sLocalLibLoader);
        } catch (Throwable ignore) {
            LogShell.getInstance().info(TAG,"load failed");
        }

        if (isLibLoaded()) {
            return _getRtcLiveApiLevel();
        }
        return 0;
    }

    private static native int _getRtcLiveApiLevel();

    /**
     * 延时加载so，保证只加载一次
     */
    public static void loadLibrariesOnce(TronLibLoader libLoader) {
        // Unsynchronized fast path. Once loaded, it returns at once and skips the flush,
        // capability refresh and library fetch below. Those run only for calls that found the
        // library unloaded on entry, including a caller that waited on the lock while another
        // thread finished loading.
        if (isLibLoaded()) {
            return;
        }

        // Double-checked under the class lock, the same lock initNativeOnce takes.
        synchronized (TronMediaPlayer.class) {
            if (!isLibLoaded()) {
                if (libLoader == null) {
                    libLoader = sLocalLibLoader;
                }
                LogShell.getInstance().warn(TAG,"load player begin");

                if (InnerPlayerGreyUtil.isAB("ab_player_find_codec_before_load_6910", false)) {
                    try {
                        LogShell.getInstance().info(TAG,"find class before");
                        Class.forName("android.media.MediaCodec");
                    } catch (ClassNotFoundException e) {
                        LogShell.getInstance().error(TAG,"Class Find Exception " + Log.getStackTraceString(e));
                    }
                }

                // Failure-code steps: 0 becomes 3, a successful YUV load sets 4, a failed TronApi
                // load replaces only a 4 with TronApi.getLoadFailedCode(), and a successful one
                // sets 10. For example, a failed YUV load followed by a successful TronApi load
                // goes 3 then 10. If loadLibrary throws, the code keeps its last value and
                // mIsLibLoaded stays false.
                if (sLibLoadFailedCode == 0) {
                    sLibLoadFailedCode = 3;
                }


                if (!YuvLoader.loadYuv()) {
                    LogShell.getInstance().warn(TAG,"load yuv failed");
                } else {
                    sLibLoadFailedCode = 4;
                }

                if (!TronApi.loadTronLib()) {
                    if (sLibLoadFailedCode == 4) {
                        sLibLoadFailedCode = TronApi.getLoadFailedCode();
                    }
                } else {
                    sLibLoadFailedCode = 10;
                }

                // tronplayer 加载回调
                libLoader.loadLibrary("tronplayer");

                // Started asynchronously; the loaded flag is set without waiting for it.
                TronNapApi.loadTronNapOnceAsync();

                mIsLibLoaded = true;
                sLibLoadFailedCode = 0;
            }
        }

        AVCommonShell.getInstance().flush();

        // The refresh calls native isSupportCapability on a pool thread, so it is queued only once
        // the player library has loaded; a loader exception skips it.
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, "TronMediaPlayer#loadLibrariesOnce", () -> innerUpdatePlayerCapabilityCache());

        if (InnerPlayerGreyUtil.isABWithMemCache("ab_player_initiative_fetch_new_tronplayer_so_9400", false)) {
            // With the experiment on, a background check may fetch the tronplayer library; both
            // listener callbacks are empty, so its outcome is not acted on here.
            ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, "TronMediaPlayer#loadLibrariesOnce", () -> DynamicSoUtil.checkAndFetchSo(Collections.singletonList("tronplayer"), new DynamicSoUtil.OnReadyListener() {
                @Override
                public void onReady(String soName) {

                }

                public void onFailed(String s, String s1) {

                }
            }));
        }
    }

    /**
     * 加载tronavx，在主线程时转到子线程加载并限时等待
     */
    private static void loadTronAVXAsync() {
        // Does work only while tronavx is not loaded. On the main thread with the experiment on,
        // loading moves to a pool thread and the caller waits at most the configured timeout
        // (default 500 ms), then continues even if the load is still running. Otherwise it loads
        // on the calling thread.
        if (!TronAvLoader.isTronavxLoaded()) {
            if (Looper.getMainLooper() == Looper.myLooper() && InnerPlayerGreyUtil.isABWithMemCache("ab_tronavx_avoid_anr_6020", false)) {
                CountDownLatch countDownLatch = new CountDownLatch(1);
                ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, "TronMediaPlayer#PlayerExtLib", () -> {
                    LogShell.getInstance().info(TAG,"loadTronAVXAsync iotask");
                    TronAvLoader.loadTronav();
                    countDownLatch.countDown();
                });
                try {
                    // Any Throwable from the wait, including interruption, is only logged and the
                    // caller carries on.
                    countDownLatch.await(NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getConfig("player_load_ext_lib_timeout_6020", "500"), 500), TimeUnit.MILLISECONDS);
                } catch (Throwable e) {
                    LogShell.getInstance().info(TAG,"loadLibCheck failed " + Log.getStackTraceString(e));
                }
            } else {
                TronAvLoader.loadTronav();
            }
        }
    }
    /**
     * 在子线程异步加载player so
     */
    private static void loadSoAsync(){
        // Fire-and-forget: the caller gets no result, and any Throwable from loading is logged.
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, "TronMediaPlayer#loadSoAsync", () -> {
            try {
                loadTronAVXAsync();
                loadLib();
            } catch (Throwable ignore) {
                LogShell.getInstance().warn(TAG,"loadSoAsync failed");
            }
        });
    }

    private static native boolean isSupportCapability(int type);

    public static boolean isSupportAVCapability(int type) {
        // Loading starts in the background, but the answer comes straight from
        // PlayerCapabilityCache. It reflects the last innerUpdatePlayerCapabilityCache run, not
        // this call; unknown types return false.
        loadSoAsync();

        switch (type) {
            case ITronCapability.HEVC: {
                return PlayerCapabilityCache.getMMKVCapability("support_hevc");
            }
            case ITronCapability.RTMP:
                return PlayerCapabilityCache.isSupportRtmp();
            case ITronCapability.MP3:
                return PlayerCapabilityCache.isSupportMP3();
            case ITronCapability.SOFT_HEVC:
                return PlayerCapabilityCache.getMMKVCapability("support_soft_hevc");
            case ITronCapability.PCM:
                return PlayerCapabilityCache.isSupportPCM();
            default:
                break;
        }
        return false;
    }

    public static void updatePlayerCapabilityCache() {
        // When loaded, the refresh runs synchronously on the calling thread. Otherwise
        // loadLibrariesOnce queues it on a pool thread after loading, and any exception from the
        // loader propagates.
        if (isLibLoaded()) {
            innerUpdatePlayerCapabilityCache();
        } else {
            loadLibrariesOnce(sLocalLibLoader);
        }
    }

    /**
     * Needs the player library loaded, since every step calls native code. It queries each
     * capability and the type-0 version and stores them for the cached getters.
     */
    private static void innerUpdatePlayerCapabilityCache() {
        boolean isSupportHevc = isSupportCapability(ITronCapability.HEVC);
        PlayerCapabilityCache.setMMKVCapability("support_hevc", isSupportHevc);

        boolean supportRtmp = isSupportCapability(ITronCapability.RTMP);
        PlayerCapabilityCache.setSupportRtmp(supportRtmp);

        boolean supportMP3 = isSupportCapability(ITronCapability.MP3);
        PlayerCapabilityCache.setSupportMP3(supportMP3);

        boolean isSupportSoftHevc = isSupportCapability(ITronCapability.SOFT_HEVC);
        PlayerCapabilityCache.setMMKVCapability("support_soft_hevc", isSupportSoftHevc);

        boolean supportPCM = isSupportCapability(ITronCapability.PCM);
        PlayerCapabilityCache.setSupportPCM(supportPCM);

        String versionInfo = _getVersion(0);
        PlayerCapabilityCache.setMMKVPlayerVersion(PlayerCapabilityCache.PLAYER_VERSION, versionInfo);
    }
	
    private static native String _getVersion(int type);
    /**
     * Queries native directly, unlike isSupportAVCapability; calling it before the library is
     * loaded fails with UnsatisfiedLinkError.
     */
    public static boolean supportCapability(int type)
    {
        return isSupportCapability(type);
    }

    /**
     * Native call with the same requirement as supportCapability; getVersion returns the cached
     * type-0 value instead.
     */
    public static String playerVersion(int type)
    {
		return _getVersion(type);
    }

    /**
     * Ignores type and returns the version stored by the last capability refresh; the background
     * load started here may refresh it for later calls.
     */
    public static String getVersion(int type)
    {
        //功能使用前预加载
        loadSoAsync();

        return PlayerCapabilityCache.getMMKVPlayerVersion();
    }

    /**
     * Returns true from handleMessage so the handler treats every message as consumed.
     */
    private static class EventCallback implements Handler.Callback {
        private final WeakReference<TronMediaPlayer> mWeakPlayer;

        public EventCallback(TronMediaPlayer player) {
            mWeakPlayer = new WeakReference<>(player);
        }

        @Override
        public boolean handleMessage(Message msg) {
            handleEventCallback(mWeakPlayer, msg);
            return true;
        }
    }

    /**
     * Drops events when the player was collected or has no native player. Otherwise it updates the
     * cached size on MEDIA_SET_VIDEO_SIZE before forwarding, so getVideoWidth and getVideoHeight
     * already hold the new values when the messenger sees the message; the core address lets the
     * messenger tell instances apart.
     */
    private static void handleEventCallback(WeakReference<TronMediaPlayer> weakReference, Message msg) {
        TronMediaPlayer player = weakReference.get();
        if (player == null || player.mNativeMediaPlayer == 0) {
            LogShell.getInstance().warn(TAG, "TronMediaPlayer went away with unhandled events");
            return;
        }

        if (msg.what == MEDIA_SET_VIDEO_SIZE) {
            player.mVideoWidth = msg.arg1;
            player.mVideoHeight = msg.arg2;
        }
        if (player.mMessenger != null) {
            player.mMessenger.handleMessage(msg, player.mCorePlayerAddr);
        }
    }
    private static native void native_init();
    private native void native_setup(Object object);
    private native void native_finalize();

    private native void _setOption(int category, String name, String value);
    private native void _setOption(int category, String name, long value);
    private native void _setOption(int category, String name, float value);
    private native Bundle _getTrackerBundle();
    /**
     * Parses the native meta Bundle on each call, returning null when there is no meta or no
     * stream list. Streams of type video, audio and timedtext (case-insensitive) get track types
     * 1, 2 and 3; other streams are still returned, with the type TronTrackInfo gives them.
     */
    @Override
    public TronTrackInfo[] getTrackInfo() {
        Bundle mediaMeta = getMediaMeta();
        if(mediaMeta == null){
            return null;
        }

        TronMediaMeta tronMediaMeta = TronMediaMeta.parse(mediaMeta);
        if (tronMediaMeta == null || tronMediaMeta.mStreams == null) {
            return null;
        }

        ArrayList<TronTrackInfo> trackInfos = new ArrayList<TronTrackInfo>();
        for (TronMediaMeta.TronStreamMeta streamMeta : tronMediaMeta.mStreams) {
            TronTrackInfo trackInfo = new TronTrackInfo(streamMeta);
            if (streamMeta.mType.equalsIgnoreCase("video")) {
                trackInfo.setTrackType(1);
            } else if (streamMeta.mType.equalsIgnoreCase("audio")) {
                trackInfo.setTrackType(2);
            } else if (streamMeta.mType.equalsIgnoreCase("timedtext")) {
                trackInfo.setTrackType(3);
            }
            trackInfos.add(trackInfo);
        }

        return trackInfos.toArray(new TronTrackInfo[trackInfos.size()]);
    }
    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }
    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }
    @Override
    public int getVideoSarNum() {
        return mVideoSarNum;
    }
    @Override
    public int getVideoSarDen() {
        return mVideoSarDen;
    }

    /**
     * Can be replaced or cleared at any time; queued events use whichever messenger is set when
     * they are handled.
     */
    public void setMessenger(IMessenger messenger) {
        mMessenger = messenger;
    }

    /**
     * Native cleanup runs only when the collector finalizes the object, after the superclass
     * finalizer returns.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        native_finalize();
    }

    private native void _addBitStreamList(Object buffer,long size);
}
