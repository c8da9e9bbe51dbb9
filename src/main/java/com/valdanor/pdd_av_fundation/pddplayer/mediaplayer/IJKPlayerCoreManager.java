/*
 * Wraps one IjkMediaPlayer behind the player-core interface. initMediaPlayer builds the player,
 * pushes options onto it and then registers this object for every callback. The options come from
 * the protocol's builder, from externally queued options and from a codec-off flag. Playback and
 * query calls forward to the current player and become no-ops, or return 0 or false, while none
 * exists: before init, after stop or release, and after a failed init. Callbacks are relayed to a
 * VideoListener and a separate position listener. Hardware decode exceptions are counted, and on
 * the second one mediacodec is switched off for players built by later inits. getProperty collects
 * player statistics into a CoreParameter keyed by property id.
 */
package com.valdanor.pdd_av_fundation.pddplayer.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.webkit.URLUtil;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pdd_av_foundation.ab.AbConfig;
import com.valdanor.pdd_av_fundation.pddplayer.capability.HardCodecHandlerCapability;
import com.valdanor.pdd_av_fundation.pddplayer.constant.CoreParameter;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.listener.VideoListener;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PDDIJKPlayerProtocolBuilder;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PDDPlayerProtocol;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProperty;
import com.valdanor.pdd_av_fundation.pddplayer.source.MediaSource;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerConfigUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerGreyUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.util.InnerPlayerGreyUtil;

/**
 * Implements each callback interface itself so initMediaPlayer can register this one instance for
 * all of them. A manager holds at most one IjkMediaPlayer at a time, in mMediaPlayer.
 */
public class IJKPlayerCoreManager implements IPlayerCoreManager<IMediaPlayer>, IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnPreparedListener, IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnSeekCompleteListener,
        IMediaPlayer.OnExceptionListener, IMediaPlayer.OnUserDataListener, IMediaPlayer.OnPlayPostionListener, IjkMediaPlayer.OnNativeInvokeListener {
    /**
     * The identity hash in the tag tells apart log lines from several manager instances alive at
     * once.
     */
    private final String TAG = "IJKPlayerCoreManager@" + hashCode();
    /**
     * Null before initMediaPlayer succeeds and after stop, release or reset's teardown. Every
     * forwarding method checks it, so calls made in that window do nothing.
     */
    protected IjkMediaPlayer mMediaPlayer;

    protected VideoListener mVideoListener;

    private VideoListener.PlayPosListener mPlayPosListener;

    /**
     * Scenario 1 counts as first play in setDataSource(Context, MediaSource). That case reads the
     * pre-decoder switch from a memory-cached AB lookup instead of the two pre-decoder fields
     * below.
     */
    private int mPlayScenario = 1;
    protected Context mContext;


    /**
     * Follows hardware decode exceptions for the current player. onException asks it for a count,
     * stop and release disable it, reset resets it, and onPrepared enables it with the prepared
     * player.
     */
    protected HardCodecHandlerCapability mHardCodecHandlerCapability = new HardCodecHandlerCapability();
    // 标记编解码器是否关闭（该标记作用于整个生命周期）
    protected boolean mIsCloseMediaCodec;
    /**
     * Read once when the manager is built. When true, reset never clears mIsCloseMediaCodec, so a
     * downgrade to software decoding lasts across resets.
     */
    protected boolean mIsLongKeepDownGrade = AbTest.instance().isFlowControl("ab_is_long_keep_down_grade_5160", true);
    private boolean mIsAbEnablePreDecoder = AbConfig.getInstance().isEnabled("ab_enable_pre_decoder_5571", true);
    private boolean mIsAbEnableRtcPreDecoder = AbConfig.getInstance().isEnabled("ab_enable_rtc_pre_decoder_5630", false);
    /**
     * Options passed to setOption(PlayerOption) are kept here, nulls and duplicates included. They
     * are replayed in order each time a player is built, and release empties the list.
     */
    private List<PlayerOption> mOutOptions = new ArrayList<>();
    protected PDDPlayerProtocol mPlayerProtocol;
    /**
     * Taken from the protocol during init. A later init with a null protocol leaves it at its
     * previous value, and setProtocol does not touch it.
     */
    private PDDIJKPlayerProtocolBuilder mProtocolBuilder;

    @Override
    public void setVideoListener(VideoListener videoListener) {
        // Read on every callback, so it may be set or replaced before or after initMediaPlayer.
        this.mVideoListener = videoListener;
    }

    @Override
    public boolean initMediaPlayer(Context context, PDDPlayerProtocol playerProtocol) {
        PlayerLogger.i(TAG, "initMediaPlayer");
        this.mContext = context;
        // Throwable is caught, so Errors as well as exceptions from construction end in a false
        // return. In that case no options or listeners are set and mMediaPlayer is not reassigned.
        try {
            // 初始化ijkPlayer
            mMediaPlayer = new IjkMediaPlayer();
        } catch (Throwable e) {
            PlayerLogger.e(TAG, "init IJKPlayer Error " + Log.getStackTraceString(e));
            return false;
        }
        // 设置播放器的一些初始参数
        setPlayerProtocolInner(mMediaPlayer, playerProtocol);

        // 设置播放器的一些回调
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnPlayPostionListener(this);
        mMediaPlayer.setScreenOnWhilePlaying(true);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnUserDataListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnNativeInvokeListener(this);
        mMediaPlayer.setOnExceptionListener(this);

        // True means a fresh player with options and listeners in place; setDataSource and
        // prepareAsync are still needed before start.
        return true;
    }

    /**
     * Runs before any listener is registered and before a data source exists, so every option
     * lands on an idle player.
     */
    private void setPlayerProtocolInner(IjkMediaPlayer ijkMediaPlayer, PDDPlayerProtocol playerProtocol) {
        mPlayerProtocol = playerProtocol;
        if (playerProtocol != null) {
            mProtocolBuilder = playerProtocol.getPDDIJKPlayerProtocolBuilder();
        }
        setOption(ijkMediaPlayer);
    }

    /**
     * The listener is read on each onPlayPosition call and survives reset, since only the player
     * is rebuilt.
     */
    public void setPlayPosListener(VideoListener.PlayPosListener listener) {
        this.mPlayPosListener = listener;
    }

    /**
     * Applies the log level, the base options, the builder's extra list and then the queued
     * external options, in that order. Without a builder it returns at once, and nothing is
     * applied, not even the queued options or the codec-off flag.
     */
    public void setOption(IjkMediaPlayer ijkMediaPlayer) {
        if (mProtocolBuilder == null) {
            return;
        }
        // Debug builds force the IJK debug level. Otherwise, including when no context is stored
        // (as after release), the builder's level is used. The level is set through a static call,
        // not on this player instance.
        if (mContext != null && PlayerLogger.isDebug(mContext)) {
            PlayerLogger.i(TAG, "is_debug");
            IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
        } else {
            PlayerLogger.i(TAG, "is_release:  " + mProtocolBuilder.getLogLevel());
            IjkMediaPlayer.native_setLogLevel(mProtocolBuilder.getLogLevel());
        }
        setBaseOption(ijkMediaPlayer, mProtocolBuilder);
        setExtraOption(ijkMediaPlayer, mProtocolBuilder);
        setOptionList(ijkMediaPlayer, mOutOptions);

        // 当前是否关闭了硬解标记
        if (mIsCloseMediaCodec) {
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0L);
        }
    }

    /**
     * Each builder getter's value is passed through unchanged under a fixed category and name.
     * Protected, so a subclass may replace the base set.
     */
    protected void setBaseOption(IjkMediaPlayer ijkMediaPlayer, PDDIJKPlayerProtocolBuilder protocolBuilder) {
        if (protocolBuilder == null) {
            return;
        }
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", protocolBuilder.getMediaCodec());
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", protocolBuilder.getOpensles());
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", protocolBuilder.getFrameDrop());
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", protocolBuilder.getMaxFPS());
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", protocolBuilder.getTimeout());
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", protocolBuilder.getReconnect());
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", protocolBuilder.getSkipLoopFilter());
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", protocolBuilder.getAnalyzeDuration());
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "dns_cache_clear", protocolBuilder.getDnsCacheClear());
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", protocolBuilder.getAnalyzeMaxDuration());
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", protocolBuilder.getStartOnPrepared());
    }

    /**
     * Extra options go through the same AB-gated path as queued external ones.
     */
    private void setExtraOption(IjkMediaPlayer ijkMediaPlayer, PDDIJKPlayerProtocolBuilder protocolBuilder) {
        if (protocolBuilder == null) {
            return;
        }
        setOptionList(ijkMediaPlayer, protocolBuilder.getExtraOptionList());
    }

    /**
     * For each non-null entry, a non-empty ab3Key is checked before abKey. If that key's
     * experiment check passes, the nested option.option is applied in place of the entry;
     * otherwise the entry itself is applied. Entries with neither key are applied directly.
     * Example: an entry whose abKey grey check returns true writes only its nested option, and
     * writes nothing when that nested option is null.
     */
    private void setOptionList(IjkMediaPlayer ijkMediaPlayer, List<PlayerOption> optionList) {
        if (optionList == null) {
            return;
        }
        for (PlayerOption option : optionList) {
            if (option == null) {
                continue;
            }
            if (!TextUtils.isEmpty(option.ab3Key)) {
                if (PlayerConfigUtil.isAbExpFlowControl(option.ab3Key)) {
                    setOptionFromConfig(ijkMediaPlayer, option.option);
                } else {
                    setOptionFromConfig(ijkMediaPlayer, option);
                }
            } else if (!TextUtils.isEmpty(option.abKey)) {
                if (InnerPlayerGreyUtil.isFlowControl(option.abKey, false)) {
                    setOptionFromConfig(ijkMediaPlayer, option.option);
                } else {
                    setOptionFromConfig(ijkMediaPlayer, option);
                }

            } else {
                setOptionFromConfig(ijkMediaPlayer, option);
            }
        }
    }

    /**
     * At most one typed value is written, tried in the order longVal, stringVal, floatVal. An
     * option with all three null is ignored, and one with both longVal and stringVal writes only
     * the long.
     */
    protected void setOptionFromConfig(IjkMediaPlayer ijkMediaPlayer, PlayerOption option) {
        if (option == null || ijkMediaPlayer == null) {
            return;
        }
        if (option.longVal != null) {
            ijkMediaPlayer.setOption(option.category, option.optName, option.longVal);
        } else if (option.stringVal != null) {
            ijkMediaPlayer.setOption(option.category, option.optName, option.stringVal);
        } else if (option.floatVal != null) {
            ijkMediaPlayer.setOption(option.category, option.optName, option.floatVal);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        try {
            setDataSourceAllowError(context, uri, headers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDataSourceAllowError(Context context, Uri uri, Map<String, String> headers) throws IOException {
        if (mMediaPlayer == null) {
            return;
        }
        Uri useUri = uri;
        if (URLUtil.isHttpsUrl(useUri.toString()) || URLUtil.isHttpUrl(useUri.toString())) {
            useUri = Uri.parse(useUri.toString());
        }
        mMediaPlayer.setDataSource(context, useUri, headers);
    }

    @Override
    public void setDataSource(Context context, MediaSource mediaSource) throws IOException {
        setDataSourceAllowError(context, mediaSource.getUri(), mediaSource.getHeaders());
        if (mMediaPlayer == null) {
            return;
        }

        // The origin URL goes to the format-category data_source only for HTTP DNS sources. The
        // player-category data_source below is set for every source.
        if (mediaSource.isUseHttpDns()) {
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "data_source", mediaSource.getOriginUrl());
        }
        if (mediaSource.isNeedCacheUrl()) {
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "use_cache", 1L);
        }
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "data_source", mediaSource.getOriginUrl());

        // 设置外部调度预解码器
        boolean isFirst = mPlayScenario == 1;
        boolean isEnable = isFirst ? InnerPlayerGreyUtil.isABWithMemCache("ab_enable_video_pre_decoder_5890", false) :
                (mediaSource.getOriginUrl().startsWith("webrtc://") ? mIsAbEnableRtcPreDecoder : mIsAbEnablePreDecoder);
        // Codec info is passed only when the switch is on and the SPS/PPS string is non-empty. The
        // H.265 flag and the first-play flag go along with it.
        if (isEnable) {
            boolean isH265 = mediaSource.getIsH265();
            String data = mediaSource.getSpsPps();
            if (!TextUtils.isEmpty(data)) {
                PlayerLogger.i(TAG, "setPreCreateCodecInfo: " + isH265 + "|" + data + "|" + isFirst);
                mMediaPlayer.setPreCreateCodecInfo(data, isH265, isFirst);
            }
        }

        // 设置外部预加载范围
        if (mediaSource.getExtra() != null && !TextUtils.isEmpty(mediaSource.getOriginUrl()) && PlayerGreyUtils.isEnablePreloadRange()) {
            Object preloadMoovObj = mediaSource.getExtra().get("extra_int_offset");
            if (preloadMoovObj instanceof Integer) {
                int preloadMoov = (int) preloadMoovObj;
                if (preloadMoov > 0) {
                    mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "prefer_end_offset", preloadMoov);
                }
            }
        }
    }


    @Override
    public void setOption(PlayerOption option) {
        // Queued before the null checks, so the option is replayed onto the next player built by
        // init or reset even when no player exists now. A null option is queued as well and
        // skipped at replay.
        mOutOptions.add(option);
        if (mMediaPlayer == null || option == null) {
            return;
        }
        setOptionFromConfig(mMediaPlayer, option);
    }

    @Override
    public void setProperty(PlayerProperty property) {
        if (mMediaPlayer == null || property == null) {
            return;
        }
        if (property.getFloatVal() != null) {
            mMediaPlayer.setProperty(property.getProperty(), property.getFloatVal());
        } else if (property.getLongVal() != null) {
            mMediaPlayer.setProperty(property.getProperty(), property.getLongVal());
        }
    }

    @Override
    public void setProtocol(PDDPlayerProtocol playerProtocol) {
        this.mPlayerProtocol = playerProtocol;
    }

    @Override
    public void setSpeed(float speed) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSpeed(speed);
        }
    }

    @Override
    public void setUserDataDecodeEnabled(boolean enabled) {
        if (mMediaPlayer != null) {
            PlayerLogger.i(TAG, "setUserDataDecodeEnabled " + enabled);
            mMediaPlayer.setUserDataDecoderEnabled(enabled);
        }
    }


    @Override
    public void prepareAsync() {
        PlayerLogger.i(TAG, "prepareAsync");
        if (mMediaPlayer != null) {
            mMediaPlayer.prepareAsync();
        }
    }

    @Override
    public void prepare() {
        if (mMediaPlayer != null) {
            mMediaPlayer.prepareAsync();
        }
    }

    @Override
    public void start() {
        PlayerLogger.i(TAG, "start");
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        PlayerLogger.i(TAG, "pause");
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public long getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        // Every getter in this group returns 0 without a player, and isPlaying returns false.
        return 0;
    }


    @Override
    public long getCurrentPosition() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void seekTo(long msec) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(msec);
        }
    }

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    @Override
    public void stop() {
        PlayerLogger.i(TAG, "stop");
        mHardCodecHandlerCapability.setEnable(false);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            releaseInternal();
        }
    }

    @Override
    public void release() {
        PlayerLogger.i(TAG, "release");
        mHardCodecHandlerCapability.setEnable(false);
        releaseInternal();
        mOutOptions.clear();
        mContext = null;
    }

    @Override
    public void reset() {
        PlayerLogger.i(TAG, "reset");
        if (mMediaPlayer != null) {
            mHardCodecHandlerCapability.reset(); // reset时，表明重置了播放器的生命周期
            releaseInternal();
        }
        initMediaPlayer(mContext, mPlayerProtocol);

        // 开启了长时间降级开关，不认为重置了
        if (!mIsLongKeepDownGrade) {
            mIsCloseMediaCodec = false;
        }
    }

    /**
     * The field is nulled before release is queued, so this thread sees no player at once while
     * the native release runs on the AVSDK pool. The lambda holds the old instance until then.
     */
    private void releaseInternal() {
        PlayerLogger.i(TAG, "releaseInternal");
        if (mMediaPlayer != null) {
            final IjkMediaPlayer ijkMediaPlayer = mMediaPlayer;
            mMediaPlayer = null;
            ThreadPool.getInstance().execute(ThreadBiz.AVSDK, "PlayerRelease", () -> {
                if (ijkMediaPlayer != null) {
                    ijkMediaPlayer.release();
                }
            });
        }
    }

    @Override
    public void clearSurfaceView() {
        PlayerLogger.i(TAG, "clearSurfaceView");
        if (mMediaPlayer != null) {
            // A null holder detaches the player's display output.
            mMediaPlayer.setDisplay(null);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(sh);
        }
    }

    @Override
    public int getVideoWidth() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getVideoWidth();
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getVideoHeight();
        }
        return 0;
    }

    @Override
    public int getVideoSarNum() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getVideoSarNum();
        }
        return 0;
    }

    @Override
    public int getVideoSarDen() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getVideoSarDen();
        }
        return 0;
    }

    @Override
    public void setBusinessInfo(String key, String value) {

    }

    @Override
    public void setPlayScenario(int scenario) {
        this.mPlayScenario = scenario;
    }

    /**
     * This and the callbacks below forward to mVideoListener when one is set and otherwise do
     * nothing.
     */
    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
        if (mVideoListener != null) {
            mVideoListener.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onPlayPosition(IMediaPlayer mp, long currPosition, long duration, long playableDuration) {
        // Uses the position listener from setPlayPosListener, not mVideoListener.
        if (mPlayPosListener != null) {
            mPlayPosListener.onPlayingPosition(currPosition, duration, playableDuration);
        }
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        if (mVideoListener != null) {
            mVideoListener.onCompletion();
        }
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        // Returns the listener's answer, or false without a listener. onException also calls this
        // with its own codes.
        if (mVideoListener != null) {
            return mVideoListener.onError(what, extra);
        }
        return false;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra, Object obj) {
        if (mVideoListener != null) {
            return mVideoListener.onInfo(what, extra, obj);
        }
        return false;
    }

    /**
     * The listener is told first. The capability is then enabled with the prepared player, which
     * is cast to IjkMediaPlayer, so this callback must come from one.
     */
    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        if (mVideoListener != null) {
            mVideoListener.onPrepared();
        }
        // 设置硬解码能力状态
        mHardCodecHandlerCapability.setEnable((IjkMediaPlayer) iMediaPlayer);
    }


    @Override
    public void workRun(final Runnable runnable) {

    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int newWidth, int newHeight, int newSarNum, int newSarDen) {
        if (mVideoListener != null) {
            int width = iMediaPlayer.getVideoWidth();
            int height = iMediaPlayer.getVideoHeight();
            int sarNum = iMediaPlayer.getVideoSarNum();
            int sarDen = iMediaPlayer.getVideoSarDen();
            mVideoListener.onVideoSizeChanged(width, height, sarNum, sarDen);
        }
    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        if (mVideoListener != null) {
            mVideoListener.onSeekComplete();
        }
    }

    @Override
    public void onUserData(IMediaPlayer iMediaPlayer, int type, byte[] data, Bundle extra) {
        if (mVideoListener != null) {
            mVideoListener.onUserDataUpdate(type, data, extra);
        }
    }

    /**
     * 将 native 回调转发给监听者
     * @param what what
     * @param args args
     * @return true
     */
    @Override
    public boolean onNativeInvoke(int what, Bundle args) {
        // Callbacks with null args are dropped without logging, and true is returned either way.
        if (args != null) {
            PlayerLogger.d(TAG, "onNativeInvoke:" + what);
            if (mVideoListener != null) {
                mVideoListener.onNativeInvokeCallback(what, args);
            }
        }
        return true;
    }

    @Override
    public boolean onException(IMediaPlayer kwaiMediaPlayer, int what, int extra, Bundle bundle) {
        if (mVideoListener != null) {
            mVideoListener.onException(what, extra, bundle);
        }
        // 硬解异常
        if (what == -55002) {
            switch (mHardCodecHandlerCapability.addExceptionCount()) {
                case 1: {
                    PlayerLogger.i(TAG, "ExceptionHandleWay.KEEP_REFRESH");
                    // 上抛 -2002 错误码
                    this.onError(kwaiMediaPlayer, -2002, -2002);
                }
                break;
                // The codec-off flag does not change the running player. setOption applies it when
                // the next player is built, for example by reset.
                case 2: {
                    PlayerLogger.i(TAG, "ExceptionHandleWay.DOWNGRADE_SOFT");
                    // 降级策略：关闭编解码器，打上标记
                    this.mIsCloseMediaCodec = true;
                    // 上抛 -2003 错误码
                    this.onError(kwaiMediaPlayer, -2003, -2003);
                }
                break;
            }

        }
        return false;
    }

    @Override
    public IParameter getProperty(int propertyID) {
        IParameter params = new CoreParameter();
        if (mMediaPlayer == null) {
            return params;
        }

        switch (propertyID) {
            case 1001: { // 编解码信息
                params.setBoolean("bool_is_h265", mMediaPlayer.isHevc())
                        .setInt32("int32_video_decode", mMediaPlayer.getVideoDecoder());
                break;
            }
            case 1002: { // 解码耗时
                // Raw property ids are read with 0 as the fallback, so a value the player does not
                // report appears as 0.
                params.setInt64("int64_decode_min_time", mMediaPlayer.getPropertyLong(20701, 0))
                        .setInt64("int64_decode_max_time", mMediaPlayer.getPropertyLong(20702, 0))
                        .setInt64("int64_decode_avg_time", mMediaPlayer.getPropertyLong(20700, 0))
                        .setInt64("int64_decode_first_frame_time", mMediaPlayer.getPropertyLong(20703, 0));
                break;
            }

            case 1014: { // 流量
                params.setInt64("int64_traffic_value", mMediaPlayer.getPropertyLong(20204, 0));
                break;
            }
            case 1006: { // 网速
                long tcpSpeed = mMediaPlayer.getTcpSpeed();
                float avgTcpSpeed = mMediaPlayer.getAvgTcgSpeed();
                float gopTime = mMediaPlayer.getGOPTime();
                params.setInt64("int64_tcp_speed", tcpSpeed)
                        .setFloat("float_avg_tcp_speed", avgTcpSpeed)
                        .setFloat("float_gop_time", gopTime);
                break;
            }
            // These rates are stored with setFloat although their keys begin with int64_, so
            // readers must fetch them as floats. Case 1019 stores int64_drop_frame_rate the same
            // way, and case 1013 does so for int64_video_render_fps.
            case 1003: { // 帧率
                float renderFps = mMediaPlayer.getVideoOutputFramesPerSecond();
                float decodeFps = mMediaPlayer.getVideoDecodeFramesPerSecond();
                float dropFps = mMediaPlayer.getDropFrameRate();
                params.setFloat("int64_video_render_fps", renderFps)
                        .setFloat("int64_video_decode_fps", decodeFps)
                        .setFloat("int64_drop_frame_rate", dropFps);
                break;
            }
            case 1004: { // 音视频差
                params.setFloat("float_av_diff", mMediaPlayer.getPropertyFloat(10005, 0))
                        .setFloat("float_av_delay", mMediaPlayer.getPropertyFloat(10004, 0));
                break;
            }
            case 1005: { // 缓存信息
                long cachedDuration = mMediaPlayer.getVideoCachedDuration();
                long cachedBytes = mMediaPlayer.getVideoCachedBytes();
                long cachedPacket = mMediaPlayer.getVideoCachedPackets();

                long cachedAudioDuration = mMediaPlayer.getAudioCachedDuration();
                long cachedAudioBytes = mMediaPlayer.getAudioCachedBytes();
                long cachedAudioPacket = mMediaPlayer.getAudioCachedPackets();

                params.setInt64("int64_video_cache_dur", cachedDuration).
                        setInt64("int64_video_cache_byte", cachedBytes).
                        setInt64("int64_video_cache_pkt", cachedPacket).
                        setInt64("int64_audio_cache_dur", cachedAudioDuration).
                        setInt64("int64_audio_cache_byte", cachedAudioBytes).
                        setInt64("int64_audio_cache_pkt", cachedAudioPacket);
                break;
            }
            case 1021: { // DNS 类型
                // The long values are narrowed to int with a plain cast.
                params.setInt32("int32_dns_type", (int) (mMediaPlayer.getPropertyLong(12158, 0L)))
                        .setInt32("int32_ip_family", (int) (mMediaPlayer.getPropertyLong(12160, 0L)));
                break;
            }

            case 1010: { // 建连与探测耗时
                long httpOpenDur = mMediaPlayer.getPropertyLong(12155, 0);
                long tcpConnectDur = mMediaPlayer.getPropertyLong(12150, 0);
                long dnsDur = mMediaPlayer.getPropertyLong(12151, 0);
                long fstSendDur = mMediaPlayer.getPropertyLong(12152, 0);
                long fstFormatProbeDur = mMediaPlayer.getPropertyLong(12154, 0);
                long fstPackDur = mMediaPlayer.getPropertyLong(12153, 0);
                long probeStreamDur = mMediaPlayer.getPropertyLong(20640, 0);
                long probeAStreamDur = mMediaPlayer.getPropertyLong(20638, 0);
                long probeVStreamDur = mMediaPlayer.getPropertyLong(20639, 0);
                // int64_tcp_connect_time here comes from a raw property, while case 1009 fills the
                // same key from the player's timing map.
                params.setInt64("int64_tcp_connect_time", tcpConnectDur)
                        .setInt64("int64_http_open_dur", httpOpenDur)
                        .setInt64("int64_dns_dur", dnsDur)
                        .setInt64("int64_fst_send_dur", fstSendDur)
                        .setInt64("int64_fst_format_probe_dur", fstFormatProbeDur)
                        .setInt64("int64_fst_pack_dur", fstPackDur)
                        .setInt64("int64_probe_stream_info_dur", probeStreamDur)
                        .setInt64("int64_probe_a_stream_dur", probeAStreamDur)
                        .setInt64("int64_probe_v_stream_dur", probeVStreamDur);

                break;
            }

            case 1011: { // 首包与解码器初始化耗时
                long fstVPktReceiveTime = mMediaPlayer.getPropertyLong(20641, 0);
                long vDecoderInitDur = mMediaPlayer.getPropertyLong(20635, 0);
                long aDecoderInitDur = mMediaPlayer.getPropertyLong(20636, 0);
                params.setInt64("int64_fst_v_pkt_receive_time", fstVPktReceiveTime).
                        setInt64("int64_v_decoder_init_dur", vDecoderInitDur).
                        setInt64("int64_a_decoder_init_dur", aDecoderInitDur);
                break;
            }
            case 1022: { // 视频首帧耗时
                long vffDur = mMediaPlayer.getPropertyLong(20644, 0);
                params.setInt64("int64_vff_duraion", vffDur);
                break;
            }

            case 1019: { // 码率
                long bitrate = mMediaPlayer.getBitRate();
                long variableBitrate = mMediaPlayer.getPropertyLong(20110, 0);
                long avgBitrate = mMediaPlayer.getPropertyLong(20111, 0);
                float dropFps = mMediaPlayer.getDropFrameRate();
                params.setInt64("int64_bitrate", bitrate)
                        .setInt64("int64_variable_bitrate", variableBitrate)
                        .setInt64("int64_avg_bitrate", avgBitrate)
                        .setFloat("int64_drop_frame_rate", dropFps);
                break;
            }

            case 1020: { // 轨道信息
                params.setObject("obj_track_info", mMediaPlayer.getTrackInfo());
                break;
            }

            case 1018: { // 播放地址
                String playUrl = mMediaPlayer.getDataSource();
                params.setString("str_play_url", playUrl);
                break;
            }
            case 1007: { // prepare 耗时
                // A null from getTime is stored as 0; the inner duration is a primitive and is
                // stored as returned.
                Long preparedTime = mMediaPlayer.getTime("prepared_time_duration");
                long innerPrepareTime = mMediaPlayer.getInnerPrepareDuration();
                params.setInt64("int64_prepared_time", preparedTime == null ? 0 : preparedTime)
                        .setInt64("int64_inner_prepared_time", innerPrepareTime);
                break;
            }
            case 1008: { // start 耗时
                Long startTime = mMediaPlayer.getTime("start_time_duration");
                long innerStartTime = mMediaPlayer.getInnerStartDuration();
                params.setInt64("int64_start_time", startTime == null ? 0 : startTime)
                        .setInt64("int64_inner_start_time", innerStartTime);
                break;
            }
            case 1009: { // 建连、响应与打开流耗时
                // Each of the three timings is looked up by name, and a null result becomes 0, as
                // in cases 1007 and 1008.
                Long tcpConnectTime = mMediaPlayer.getTime("tcp_connect_duration");
                Long httpResponseTime = mMediaPlayer.getTime("http_response_duration");
                Long openStreamTime = mMediaPlayer.getTime("open_stream_duration");
                params.setInt64("int64_tcp_connect_time", tcpConnectTime == null ? 0 : tcpConnectTime)
                        .setInt64("int64_http_response_time", httpResponseTime == null ? 0 : httpResponseTime)
                        .setInt64("int64_open_stream_time", openStreamTime == null ? 0 : openStreamTime);
                break;
            }
            case 1015: { // 媒体元信息
                params.setObject("obj_media_meta", mMediaPlayer.getMediaMeta());
                break;
            }
            case 1012: { // 追踪信息
                long slowCount = mMediaPlayer.getPropertyLong(30002, 0L);
                long fastCount = mMediaPlayer.getPropertyLong(30003, 0L);
                long audioLen = mMediaPlayer.getPropertyLong(12162, 0);
                int videoDecoder = mMediaPlayer.getVideoDecoder();
                float avgTcgSpeed = mMediaPlayer.getAvgTcgSpeed();
                Bundle bundle = mMediaPlayer.getTrackerBundle();
                // Combines counters, the decoder type, the average speed and the player's tracker
                // Bundle. The Bundle is stored as an object just as returned.
                params.setInt64("int64_slow_count", slowCount).
                        setInt64("int64_fast_count", fastCount).
                        setInt64("int64_cur_audio_value", audioLen).
                        setInt32("int32_video_decode", videoDecoder).
                        setFloat("float_avg_tcp_speed", avgTcgSpeed).
                        setObject("obj_track_bundle", bundle);
                break;
            }
            // Gathers values also served by cases 1003 through 1006 and 1012, under the same keys
            // and types, so one call returns them all.
            case 1013: { // 播放状态上报
                long videoCache = mMediaPlayer.getVideoCachedDuration();
                long audioCache = mMediaPlayer.getAudioCachedDuration();
                float avDiff = mMediaPlayer.getPropertyFloat(10005, 0);
                float videoFps = mMediaPlayer.getVideoOutputFramesPerSecond();
                long audioLen = mMediaPlayer.getPropertyLong(12162, 0);
                long tcpSpeed = mMediaPlayer.getTcpSpeed();
                params.setFloat("float_av_diff", avDiff).
                        setInt64("int64_video_cache_dur", videoCache).
                        setInt64("int64_audio_cache_dur", audioCache).
                        setInt64("int64_tcp_speed", tcpSpeed).
                        setFloat("int64_video_render_fps", videoFps).
                        setInt64("int64_cur_audio_value", audioLen);
                break;
            }
            default:
                break;
        }

        return params;
    }
}
