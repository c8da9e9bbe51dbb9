/*
 * Wraps one native TronMediaPlayer behind IPlayerCoreManager. It forwards playback, surface,
 * data-source and property calls, and returns fallback values (-1005, 0, false or an empty
 * Parameter) while no player exists. initMediaPlayer creates the player, hands it the stored
 * messenger and business ids, then applies options in layers: protocol base options, protocol
 * extra options, options recorded from setOption, and finally the media-codec override. Because
 * options and business ids are kept in fields, reset can release the current player and rebuild an
 * equally configured one from mContext and mPlayerProtocol. setMessenger and setBusinessInfo must
 * come before initMediaPlayer for a new player to receive them.
 */
package com.valdanor.pdd_av_fundation.pddplayer.mediaplayer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.TronMessenger;
import com.media.tronplayer.config.TronPlayerConfig;
import com.media.tronplayer.misc.IMediaDataSource;
import com.valdanor.pdd_av_foundation.abtest.AbTestManager;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.constant.Parameter;
import com.valdanor.pdd_av_fundation.pddplayer.listener.VideoListener;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProperty;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocol;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocolBuilder;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerConfigUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps at most one live TronMediaPlayer in mMediaPlayer; stop, release and reset replace or clear
 * it, so every forwarding method checks it for null first.
 */
public class TRONPlayerCoreManager implements IPlayerCoreManager<Object> {

    private static final String TAG = "TRONPlayerCoreManager";
    /**
     * Starts as the identity hash so logs before init can be told apart; initMediaPlayer replaces
     * it with hash@address once the native player exists, and it is volatile so other threads
     * logging see the new prefix.
     */
    private volatile String LOG_PREFIX = "" + SafeCalls.safeHashCode(this);
    protected Context mContext;
    protected TronMediaPlayer mMediaPlayer;
    protected boolean mIsCloseMediaCodec;
    private int mPlayScenario = 1;

    /**
     * Read once per instance at construction; reset uses it to decide whether a forced media-codec
     * shutdown carries over to the next player.
     */
    protected boolean mIsLongKeepDownGrade = AbTestManager.getInstance().isEnabled(
            "ab_is_long_keep_down_grade_5160", true);

    /**
     * 否打开预创建开关
     */
    private boolean mIsAbEnablePreDecoder = AbTestManager.getInstance().isEnabled(
            "ab_enable_pre_decoder_5571", true);

    /**
     * rtc预创建解码器的开关
     */
    private boolean mIsAbEnableRtcPreDecoder = AbTestManager.getInstance().isEnabled(
            "ab_enable_rtc_pre_decoder_5630", false);


    protected PlayerProtocol mPlayerProtocol;
    private TronMessenger mMessenger;
    /**
     * Every option passed to setOption(PlayerOption), including nulls and options set before a
     * player exists; replayed after the protocol layers on each init, and emptied only by release.
     */
    private List<PlayerOption> mOutOptions = new ArrayList<>();
    private PlayerProtocolBuilder mProtocolBuilder;
    /**
     * Collects every list handed to the private setOptionList, so getProperty(1028) can report
     * what was sent; copy-on-write lets that list be read while another thread appends.
     */
    private List<PlayerOption> mockOptionList = new CopyOnWriteArrayList<>();
    /**
     * Set on each initMediaPlayer from the new player and returned by getProperty(1025); volatile
     * because it may be read from a thread other than the one that initialised.
     */
    private volatile String corePlayerAddr = "";
    private String mBusinessId;
    private String mSubBusinessId;

    /**
     * Only creating the player, attaching the messenger and reading its address sit inside the
     * try; on any Throwable there it logs and returns false before options are applied, while
     * exceptions from option application or setBusinessInfo reach the caller.
     */
    @Override
    public boolean initMediaPlayer(Context context, PlayerProtocol protocol) {
        PlayerLogger.i(TAG, LOG_PREFIX, "initMediaPlayer");
        mContext = context;
        try {
            mMediaPlayer = new TronMediaPlayer();
            // The messenger must already be stored via setMessenger; setting it later affects only
            // the next player built by init or reset.
            mMediaPlayer.setMessenger(mMessenger);
            corePlayerAddr = getCorePlayerAddr();
            // From here on every log line carries the native address, so messages from consecutive
            // players after a reset are distinguishable.
            LOG_PREFIX = hashCode() + "@" + corePlayerAddr;
        } catch (Throwable e) {
            PlayerLogger.e(TAG, LOG_PREFIX, "init TRONPlayer Error " + Log.getStackTraceString(e));
            return false;
        }
        PlayerLogger.i(TAG, LOG_PREFIX, "initMediaPlayer success");
        // Options go in right after construction, before any data source or prepare call can reach
        // the new player.
        setPlayerProtocolInner(mMediaPlayer, protocol);
        // Reapplies the stored ids, so business info set once survives reset and later re-inits.
        mMediaPlayer.setBusinessInfo(mBusinessId, mSubBusinessId);
        return true;
    }

    /**
     * A null protocol leaves mProtocolBuilder as it was, so a rebuilt player still receives the
     * previous builder's options; a non-null protocol replaces the builder before options are
     * applied.
     */
    private void setPlayerProtocolInner(TronMediaPlayer mediaPlayer, PlayerProtocol protocol) {
        mPlayerProtocol = protocol;
        if (mPlayerProtocol != null) {
            mProtocolBuilder = mPlayerProtocol.getPlayerProtocolBuilder();
        }
        setOption(mediaPlayer);
    }


    /**
     * Does nothing without a builder, so no layer (not even caller options or the codec override)
     * is applied then. Otherwise each layer is written after the one before it, so for the same
     * name and category the later write is the last value the player receives.
     */
    public void setOption(TronMediaPlayer mediaPlayer) {
        if (mProtocolBuilder == null) {
            return;
        }
        if (mContext != null && PlayerLogger.isDebug(mContext)) {
            PlayerLogger.i(TAG, LOG_PREFIX, "is_debug");
            // native_setLogLevel is static, so the level is not tied to this instance; debug
            // builds use a fixed level, release builds the builder's value.
            TronMediaPlayer.native_setLogLevel(3);
        } else {
            PlayerLogger.i(TAG, LOG_PREFIX, "is_release:  " + mProtocolBuilder.getLogLevel());
            TronMediaPlayer.native_setLogLevel(mProtocolBuilder.getLogLevel());
        }

        // 基础参数
        setBaseOption(mediaPlayer, mProtocolBuilder);
        // 外部传递的额外参数
        setExtraOption(mediaPlayer, mProtocolBuilder);

        // 如果有手动设置的option, 优先级最高
        setOptionList(mediaPlayer, mOutOptions);

        // Written after all other layers, including caller options, so a forced shutdown of
        // mediacodec cannot be overridden by a caller setting mediacodec to 1.
        if (mIsCloseMediaCodec) {
            // 长租降级，不开mediacodec
            mediaPlayer.setOptionLong(4, "mediacodec", 0L);
        }
    }

    /**
     * Builds the standard option set from the builder and sends it through setOptionList, so these
     * options go through the same A/B selection and are recorded in mockOptionList like any other
     * list; protected so subclasses can replace the base set.
     */
    protected void setBaseOption(TronMediaPlayer mediaPlayer, PlayerProtocolBuilder protocolBuilder) {
        if (protocolBuilder == null) {
            return;
        }
        List<PlayerOption> optionList = new ArrayList<>();
        optionList.add(new PlayerOption("mediacodec", 4, Long.valueOf(protocolBuilder.getMediaCodec())));
        optionList.add(new PlayerOption("opensles", 4, Long.valueOf(protocolBuilder.getOpensles())));
        optionList.add(new PlayerOption("framedrop", 4, Long.valueOf(protocolBuilder.getFrameDrop())));
        optionList.add(new PlayerOption("max-fps", 4, Long.valueOf(protocolBuilder.getMaxFPS())));

        optionList.add(new PlayerOption("timeout", 1, Long.valueOf(protocolBuilder.getTimeout())));
        optionList.add(new PlayerOption("reconnect", 1, Long.valueOf(protocolBuilder.getReconnect())));
        optionList.add(new PlayerOption("skip_loop_filter", 2, Long.valueOf(protocolBuilder.getSkipLoopFilter())));

        optionList.add(new PlayerOption("analyzeduration", 1, Long.valueOf(protocolBuilder.getAnalyzeDuration())));
        optionList.add(new PlayerOption("dns_cache_clear", 1, Long.valueOf(protocolBuilder.getDnsCacheClear())));
        optionList.add(new PlayerOption("analyzemaxduration", 1, Long.valueOf(protocolBuilder.getAnalyzeMaxDuration())));
        optionList.add(new PlayerOption("start-on-prepared", 4, Long.valueOf(protocolBuilder.getStartOnPrepared())));
        // 这两个参数取自TronPlayerConfig
        optionList.add(new PlayerOption("enable_pre_create_mediacodec", 4, Long.valueOf(TronPlayerConfig.enablePreCreateMediacodec ? 1L : 0L)));
        optionList.add(new PlayerOption("enable_pre_create_mediacodec_everytime_0621", 4, Long.valueOf(TronPlayerConfig.enablePreCreateMediacodecEveryTime ? 1L : 0L)));

        setOptionList(mediaPlayer, optionList);
    }

    /**
     * The extra list may be null; setOptionList returns early in that case.
     */
    private void setExtraOption(TronMediaPlayer mediaPlayer, PlayerProtocolBuilder protocolBuilder) {
        if (protocolBuilder == null) {
            return;
        }
        setOptionList(mediaPlayer, protocolBuilder.getExtraOptionList());
    }


    /**
     * Decides per option which variant to apply. A non-empty ab3Key wins: flow control on means
     * option.option, otherwise the option itself. Only without ab3Key does abKey count, checked
     * with a default of false. For example, an option with abKey enabled and a null option.option
     * applies nothing, since setOptionFromConfig ignores null. Null entries are skipped.
     */
    private void setOptionList(TronMediaPlayer mediaPlayer, List<PlayerOption> optionList) {
        if (optionList == null) {
            return;
        }
        Iterator iterator = SafeCalls.iterator(optionList);
        while (iterator.hasNext()) {
            PlayerOption option = (PlayerOption) iterator.next();
            if (option == null) {
                continue;
            }
            if (!TextUtils.isEmpty(option.ab3Key)) {
                if (PlayerConfigUtil.isAbExpFlowControl(option.ab3Key)) {
                    setOptionFromConfig(mediaPlayer, option.option);
                } else {
                    setOptionFromConfig(mediaPlayer, option);
                }
            } else {
                if (!TextUtils.isEmpty(option.abKey)) {
                    if (TronPlayerConfig.isAbEnabled(option.abKey, false)) {
                        setOptionFromConfig(mediaPlayer, option.option);
                    } else {
                        setOptionFromConfig(mediaPlayer, option);
                    }
                } else {
                    setOptionFromConfig(mediaPlayer, option);
                }
            }
        }

        // Records the input list as given, including null entries and outer options even when
        // their nested variant was the one applied.
        mockOptionList.addAll(optionList);
    }

    /**
     * Applies exactly one typed value, in the order long, string, float. An option with longVal 1
     * and stringVal "a" sends only setOptionLong, and one with all three null is silently ignored.
     */
    protected void setOptionFromConfig(TronMediaPlayer mediaPlayer, PlayerOption option) {
        if (option == null || mediaPlayer == null) {
            return;
        }
        if (option.longVal != null) {
            mediaPlayer.setOptionLong(option.category, option.optName, UnboxGuard.longValue(option.longVal));
        } else if (option.stringVal != null) {
            mediaPlayer.setOptionString(option.category, option.optName, option.stringVal);
        } else if (option.floatVal != null) {
            mediaPlayer.setOptionFloat(option.category, option.optName, UnboxGuard.floatValue(option.floatVal));
        }
    }

    /**
     * The option is recorded before the null checks. An option set before init is therefore
     * applied at the next initMediaPlayer, but only if a protocol builder exists then.
     */
    @Override
    public void setOption(PlayerOption option) {
        mOutOptions.add(option);
        if (mMediaPlayer == null || option == null) {
            return;
        }
        setOptionFromConfig(mMediaPlayer, option);
    }

    @Override
    public void setOptionInWorkThread(PlayerOption option) {
        setOption(option);
    }

    /**
     * Each entry goes through setOption, so each is both recorded in mOutOptions and applied to
     * the current player if there is one.
     */
    @Override
    public void setOptionList(List<PlayerOption> optionList) {
        Iterator iterator = SafeCalls.iterator(optionList);
        while (iterator.hasNext()) {
            setOption((PlayerOption) iterator.next());
        }
    }

    /**
     * Float is checked before long, the reverse of option handling, so a property with both values
     * set sends only the float.
     */
    @Override
    public void setProperty(PlayerProperty property) {
        if (mMediaPlayer == null || property == null) {
            return;
        }
        if (property.getFloatVal() != null) {
            mMediaPlayer.setPropertyFloat(property.getProperty(), UnboxGuard.floatValue(property.getFloatVal()));
        } else if (property.getLongVal() != null) {
            mMediaPlayer.setPropertyLong(property.getProperty(), UnboxGuard.longValue(property.getLongVal()));
        }
    }

    /**
     * Only stores the protocol; the builder and options change at the next initMediaPlayer or
     * reset, which read mPlayerProtocol.
     */
    @Override
    public void setProtocol(PlayerProtocol protocol) {
        mPlayerProtocol = protocol;
    }

    /**
     * -1005 is the value this class returns from its int-returning playback calls whenever no
     * player exists.
     */
    @Override
    public int prepareAsync() {
        PlayerLogger.i(TAG, LOG_PREFIX, "prepareAsync");
        if (mMediaPlayer == null) {
            return -1005;
        }
        return mMediaPlayer.prepareAsync();
    }

    /**
     * Uses the asynchronous prepare and drops its result; callers needing the status should use
     * prepareAsync.
     */
    @Override
    public void prepare() {
        if (mMediaPlayer != null) {
            mMediaPlayer.prepareAsync();
        }
    }

    @Override
    public int start() {
        PlayerLogger.i(TAG, LOG_PREFIX, "start");
        if (mMediaPlayer == null) {
            return -1005;
        }

        return mMediaPlayer.start();
    }

    @Override
    public int pause() {
        PlayerLogger.i(TAG, LOG_PREFIX, "pause");
        if (mMediaPlayer == null) {
            return -1005;
        }
        return mMediaPlayer.pause();
    }

    @Override
    public long getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0L;
    }

    @Override
    public long getCurrentPosition(boolean isPrecise) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition(isPrecise);
        }
        return 0L;
    }

    @Override
    public int seekTo(long msec) {
        return mMediaPlayer != null ? mMediaPlayer.seekTo(msec) : -1005;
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


    /**
     * Stopping also releases the native player, so afterwards every call falls back to its default
     * until reset or initMediaPlayer creates a new one; the stop result is still returned.
     */
    @Override
    public int stop() {
        PlayerLogger.i(TAG, LOG_PREFIX, "stop");
        int ret;
        if (mMediaPlayer != null) {
            ret = mMediaPlayer.stop();
            releaseInternal();
        } else {
            ret = -1005;
        }
        return ret;
    }

    /**
     * Besides the player, drops recorded caller options and the context. A later reset then builds
     * a player with a null context (skipping the debug log-level branch) and no caller options.
     * Always returns 1.
     */
    @Override
    public int release() {
        PlayerLogger.i(TAG, LOG_PREFIX, "release");
        releaseInternal();
        mOutOptions.clear();
        mContext = null;
        return 1;
    }

    /**
     * Releases the old player, if any, and builds a new one from the stored context and protocol.
     * The codec flag is cleared only after init, so the player built here still gets mediacodec 0
     * if the flag was set. Clearing affects the next init.
     */
    @Override
    public void reset() {
        PlayerLogger.i(TAG, LOG_PREFIX, "reset");
        if (mMediaPlayer != null) {
            releaseInternal();
        }
        initMediaPlayer(mContext, mPlayerProtocol);

        // 未开启长租降级时，重置后不再关闭硬解
        if (!mIsLongKeepDownGrade) {
            mIsCloseMediaCodec = false;
        }
    }

    /**
     * The field is nulled before the release is queued, so calls arriving after this see no player
     * and return defaults instead of touching an instance being released on the PlayerRelease
     * pool.
     */
    private void releaseInternal() {
        PlayerLogger.i(TAG, LOG_PREFIX, "releaseInternal");
        if (mMediaPlayer != null) {
            final TronMediaPlayer tronMediaPlayer = mMediaPlayer;
            mMediaPlayer = null;
            ThreadPoolManager.getInstance().execute(ThreadBiz.PlayerRelease, "TRONPlayerCoreManager#PlayerRelease",
                    () -> {
                        if (tronMediaPlayer != null) {
                            tronMediaPlayer.release();
                        }
                    });
        }
    }

    /**
     * Detaches output by passing a null surface; the player itself stays alive.
     */
    @Override
    public void clearSurfaceView() {
        PlayerLogger.i(TAG, LOG_PREFIX, "clearSurfaceView");
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface((Surface) null);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : 0;
    }

    @Override
    public int getVideoSarNum() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoSarNum() : 0;
    }

    @Override
    public int getVideoSarDen() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoSarDen() : 0;
    }

    /**
     * Stored so every later player gets these ids in initMediaPlayer, and pushed to the current
     * player at once when one exists.
     */
    @Override
    public void setBusinessInfo(String businessId, String subBusinessId) {
        mBusinessId = businessId;
        mSubBusinessId = subBusinessId;
        if (mMediaPlayer != null) {
            mMediaPlayer.setBusinessInfo(businessId, subBusinessId);
        }
    }

    @Override
    public void setPlayScenario(int playScenario) {
        mPlayScenario = playScenario;
    }

    /**
     * Without a player the speed is dropped rather than stored, so it must be set again after init
     * or reset.
     */
    @Override
    public void setSpeed(float speed) {
        if (mMediaPlayer != null) {
            // 10003: 播放速度属性
            mMediaPlayer.setPropertyFloat(10003, speed);
        }
    }

    @Override
    public void setUserDataDecodeEnabled(boolean enabled) {
        if (mMediaPlayer != null) {
            PlayerLogger.i(TAG, LOG_PREFIX, "setUserDataDecodeEnabled " + enabled);
            mMediaPlayer.setUserDataDecodeEnabled(enabled);
        }
    }

    /**
     * Returns a fresh Parameter on each call; it stays empty when no player exists or the key
     * matches no case. Native reads pass 0 as the default, so a missing value reads as 0 rather
     * than failing.
     */
    @Override
    public IParameter getProperty(int property) {
        IParameter parameter = new Parameter();
        if (mMediaPlayer != null) {
            switch (property) {
                case 1001: {
                    // True only when the native value is exactly 1; any other value, including the
                    // default 0, means false.
                    boolean isH265 = mMediaPlayer.getPropertyLong(30001, 0L) == 1L;
                    parameter.setBoolean("bool_is_h265", isH265)
                            .setInt32("int32_video_decode", (int) mMediaPlayer.getPropertyLong(20003, 0L));
                    break;
                }
                case 1002: {
                    parameter.setInt64("int64_decode_avg_time", mMediaPlayer.getPropertyLong(20700, 0L));
                    break;
                }
                case 1003: {
                    float fps = mMediaPlayer.getPropertyFloat(10002, 0.0F);
                    float decodeFps = mMediaPlayer.getPropertyFloat(10001, 0.0F);
                    float dropRate = mMediaPlayer.getPropertyFloat(10007, 0.0F);
                    parameter.setFloat("int64_video_render_fps", fps)
                            .setFloat("int64_video_decode_fps", decodeFps)
                            .setFloat("int64_drop_frame_rate", dropRate);
                    break;
                }
                case 1004: {
                    float avDiff = mMediaPlayer.getPropertyFloat(10005, 0.0F);
                    float avDelay = mMediaPlayer.getPropertyFloat(10004, 0.0F);
                    parameter.setFloat("float_av_diff", avDiff).setFloat("float_av_delay", avDelay);
                    break;
                }
                case 1005: {
                    long vCachedDuration = mMediaPlayer.getPropertyLong(20005, 0L);
                    long vCachedBytes = mMediaPlayer.getPropertyLong(20007, 0L);
                    long vCachedPkt = mMediaPlayer.getPropertyLong(20009, 0L);
                    long aCachedDuration = mMediaPlayer.getPropertyLong(20006, 0L);
                    long aCachedBytes = mMediaPlayer.getPropertyLong(20008, 0L);
                    long aCachedPkt = mMediaPlayer.getPropertyLong(20010, 0L);
                    parameter.setInt64("int64_video_cache_dur", vCachedDuration)
                            .setInt64("int64_video_cache_byte", vCachedBytes)
                            .setInt64("int64_video_cache_pkt", vCachedPkt)
                            .setInt64("int64_audio_cache_dur", aCachedDuration)
                            .setInt64("int64_audio_cache_byte", aCachedBytes)
                            .setInt64("int64_audio_cache_pkt", aCachedPkt);
                    break;
                }
                case 1006: {
                    parameter.setInt64("int64_tcp_speed", mMediaPlayer.getPropertyLong(20200, 0L))
                            .setFloat("float_avg_tcp_speed", mMediaPlayer.getPropertyFloat(12142, 0.0F))
                            .setFloat("float_gop_time", mMediaPlayer.getPropertyFloat(12143, 0.0F));
                    break;
                }
                case 1007: {
                    Long preparedTime = mMediaPlayer.getTimeDuration("prepared_time_duration");
                    // Unboxes only after the null check, reporting 0 when the duration is absent.
                    parameter.setInt64("int64_prepared_time", preparedTime != null ? UnboxGuard.longValue(preparedTime) : 0L);
                    parameter.setInt64("int64_inner_prepared_time", mMediaPlayer.getInnerPreparedTime());
                    break;
                }
                case 1008: {
                    Long startTime = mMediaPlayer.getTimeDuration("start_time_duration");
                    parameter.setInt64("int64_start_time", startTime != null ? UnboxGuard.longValue(startTime) : 0L);
                    parameter.setInt64("int64_inner_start_time", mMediaPlayer.getInnerStartTime());
                    break;
                }
                case 1010: {
                    parameter.setInt64("int64_tcp_connect_time", mMediaPlayer.getPropertyLong(12150, 0L))
                            .setInt64("int64_http_open_dur", mMediaPlayer.getPropertyLong(12155, 0L));
                    break;
                }
                case 1012: {
                    parameter.setInt64("int64_cur_audio_value", mMediaPlayer.getPropertyLong(12162, 0L))
                            .setInt32("int32_video_decode", (int) mMediaPlayer.getPropertyLong(20003, 0L))
                            .setFloat("float_avg_tcp_speed", mMediaPlayer.getPropertyFloat(12142, 0.0F))
                            .setObject("obj_track_bundle", mMediaPlayer.getTrackBundle());
                    break;
                }
                case 1013: {
                    parameter.setFloat("float_av_diff", mMediaPlayer.getPropertyFloat(10005, 0.0F))
                            .setInt64("int64_video_cache_dur", mMediaPlayer.getPropertyLong(20005, 0L))
                            .setInt64("int64_audio_cache_dur", mMediaPlayer.getPropertyLong(20006, 0L))
                            .setInt64("int64_tcp_speed", mMediaPlayer.getPropertyLong(20200, 0L))
                            .setFloat("int64_video_render_fps", mMediaPlayer.getPropertyFloat(10002, 0.0F))
                            .setInt64("int64_cur_audio_value", mMediaPlayer.getPropertyLong(12162, 0L));
                    break;
                }
                case 1014: {
                    parameter.setInt64("int64_traffic_value", mMediaPlayer.getPropertyLong(20204, 0L));
                    break;
                }
                case 1015: {
                    parameter.setObject("obj_media_meta", mMediaPlayer.getMediaMeta());
                    break;
                }
                case 1018: {
                    parameter.setString("str_play_url", mMediaPlayer.getPlayUrl());
                    break;
                }
                case 1019: {
                    parameter.setInt64("int64_bitrate", mMediaPlayer.getPropertyLong(20100, 0L))
                            .setInt64("int64_variable_bitrate", mMediaPlayer.getPropertyLong(20110, 0L))
                            .setInt64("int64_avg_bitrate", mMediaPlayer.getPropertyLong(20111, 0L))
                            .setFloat("int64_drop_frame_rate", mMediaPlayer.getPropertyFloat(10007, 0.0F));
                    break;
                }
                case 1020: {
                    parameter.setObject("obj_track_info", mMediaPlayer.getTrackInfo());
                    break;
                }
                case 1021: {
                    parameter.setInt32("int32_dns_type", (int) mMediaPlayer.getPropertyLong(12158, 0L));
                    parameter.setInt32("int32_ip_family", (int) mMediaPlayer.getPropertyLong(12160, 0L));
                    break;
                }
                case 1022: {
                    parameter.setInt64("int64_vff_duraion", mMediaPlayer.getPropertyLong(20644, 0L));
                    break;
                }
                case 1025: {
                    // Returns the address cached at init rather than querying the player again.
                    parameter.setString("str_core_player_addr", corePlayerAddr);
                    break;
                }
                case 1026: {
                    parameter.setInt64("int64_decode_frame_cnt", mMediaPlayer.getPropertyLong(20701, 0L));
                    break;
                }
                case 1027: {
                    parameter.setInt64("int64_render_frame_cnt", mMediaPlayer.getPropertyLong(20702, 0L));
                    break;
                }
                case 1028: {
                    // Exposes every option list recorded by setOptionList since construction,
                    // including lists from previous players.
                    parameter.setObject("obj_mock_get_option_list", mockOptionList);
                    break;
                }
                default:
                    break;
            }
        }
        return parameter;
    }

    private String getCorePlayerAddr() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCorePlayerAddr();
        }
        return null;
    }

    @Override
    public boolean isLoop() {
        return false;
    }

    @Override
    public void setPreCreateCodecInfo(String url, boolean isPreCreateCodec, boolean isShortVideo) {

        if (mMediaPlayer != null) {
            mMediaPlayer.setPreCreateCodecInfo(url, isPreCreateCodec, isShortVideo);
        }
    }

    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {
        if (mMediaPlayer != null) {
            mMediaPlayer._setDataSource(mediaDataSource);
        }
    }

    @Override
    public void setDataSource(String path, String[] headerKeys, String[] headerValues) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDataSource(path);
        }
    }

    @Override
    public void setDataSourceFd(int fd) {
        if (mMediaPlayer != null) {
            mMediaPlayer._setDataSourceFd(fd);
        }
    }

    /**
     * Returns null after stop or release, or if creation failed, so callers must check before use.
     */
    @Override
    public TronMediaPlayer getTronMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Only stored; it reaches a player only when initMediaPlayer or reset creates one.
     */
    @Override
    public void setMessenger(TronMessenger messenger) {
        mMessenger = messenger;
    }

    @Override
    public void setIsCloseMediaCodec(boolean isCloseMediaCodec) {
        mIsCloseMediaCodec = isCloseMediaCodec;
    }

    /**
     * Delegates to start and drops its result, so a missing player (-1005) is not reported to the
     * caller.
     */
    @Override
    public void startImmediately() {
        start();
    }

    @Override
    public void workRun(Runnable r) {

    }

    @Override
    public void reportBefore() {

    }

    @Override
    public void setVideoListener(VideoListener videoListener) {

    }


    @Override
    public void setPlayerStateV2(int stateIntermedia) {

    }

    @Override
    public void setTargetStateV2(int targetState) {

    }

    @Override
    public void report() {

    }

}
