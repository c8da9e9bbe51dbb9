/*
 * Wraps an inner player core behind a caller-facing API. Each core call is queued onto a work
 * thread, and each core callback is passed through an external thread before it reaches the
 * registered VideoListener. Commands such as prepareAsync, start, pause, stop and release first
 * record a target state and a status, then queue the core call under mPlayerLock. Two state
 * trackers run side by side: the legacy lists with mCurrentState, and a VideoStateManager used
 * only when PlayerGreyUtils enables it. Timings, stall counts, errors and media details flow into
 * a PDDPlayerReporter, and initMediaPlayer must run before the queued core calls do anything.
 */
package com.valdanor.pdd_av_fundation.pddplayer.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.melvetor.android.common.util.NetworkUtils;
import com.valdanor.core.log.PddLogger;
import com.valdanor.pdd_av_foundation.base.AbTestManager;
import com.valdanor.pdd_av_foundation.base.UploadUrls;
import com.valdanor.pdd_av_fundation.pddplayer.constant.CoreParameter;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.constant.PDDPlayerConstant;
import com.valdanor.pdd_av_fundation.pddplayer.controller.PDDProtocolController;
import com.valdanor.pdd_av_fundation.pddplayer.listener.VideoListener;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PDDPlayerProtocol;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProperty;
import com.valdanor.pdd_av_fundation.pddplayer.report.IPlayerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.source.LasSource;
import com.valdanor.pdd_av_fundation.pddplayer.source.MediaSource;
import com.valdanor.pdd_av_fundation.pddplayer.thread.IPlayerThread;
import com.valdanor.pdd_av_fundation.pddplayer.thread.PlayerThreadImpl;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PDDPlayerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.util.PDDReporterUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerGreyUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkRtcLivePlay;
import tv.danmaku.ijk.media.player.net.PlayerNetManager;
import tv.danmaku.ijk.media.player.util.InnerPlayerGreyUtil;

/**
 * The same object is both the caller-facing manager and the listener that the inner core calls
 * back, so commands go down through it and events come back up through it.
 */
public class PDDPlayerManager implements VideoListener, VideoListener.PlayPosListener, IPlayerManager{

    /**
     * 外部会用到的监听器
     */
    private VideoListener mVideoListener;

    /**
     * Separate from mVideoListener; only onPlayingPosition feeds it, and always on the external
     * thread.
     */
    private PlayPosListener mPlayPosListener;

    protected Context mContext;

    /**
     * The hashCode suffix keeps log lines from several player instances apart.
     */
    private final String TAG = "PDDPlayerManager@" + hashCode();
    /**
     * Null until initMediaPlayer creates it; read on both the caller thread and the work thread,
     * so every access that touches the core is wrapped in mPlayerLock, and each queued call simply
     * skips while it is null.
     */
    private IPlayerCoreManager mInnerPlayerManager;

    /**
     * Provides the work thread for core calls and the external thread for listener callbacks;
     * destroy and finalize release it.
     */
    private IPlayerThread mPlayerThread;
    /**
     * 当前播放器类型
     */
    private int mPlayerType = 1;
    /**
     * 媒体资源
     */
    private MediaSource mMediaSource;
    /**
     * 用于上报的当前状态
     */
    private int mCurrentState = -20000;
    /**
     * 上报状态栈
     */
    protected LinkedList<Integer> mPlayStateList = new LinkedList<>(Collections.singletonList(-20000));
    /**
     * PDD播放器Reporter
     */
    protected PDDPlayerReporter mPDDPlayerReporter = new PDDPlayerReporter();
    /**
     * pdd播放器业务ID
     */
    private String mBusinessId;
    /**
     * Together with mBusinessId and mPlayScenario, sent to the core as options right before each
     * MediaSource is set, and used to look up a dynamic protocol when initMediaPlayer receives
     * null.
     */
    private String mSubBusinessId;

    /**
     * 用于保存播放器初始化配置的信息
     */
    private PDDPlayerProtocol mPDDPlayerProtocol;
    /**
     * 播放场景
     */
    private int mPlayScenario = 1;

    /**
     * Guards mInnerPlayerManager and mInitialized across the caller thread, the work thread and
     * the external thread.
     */
    private final Object mPlayerLock = new Object();

    /**
     * 默认使用buffering_start的那个标记位seek_buffering做判断逻辑
     */
    private boolean mIsUseSeekCheck = AbTestManager.getInstance().getBoolean("ab_player_seek_buffer_check_5450", true);

    /**
     * 是不是通过状态做判断是否在pause状态中
     */
    private boolean mIsUsePauseCheck = AbTestManager.getInstance().getBoolean("ab_player_pause_buffer_check_5490", true);

    /**
     * 灰度开关：播放完成时累计播放时长，而不是直接上报
     */
    private boolean mAddLoopPlayingDuration = AbTestManager.getInstance().getBoolean("ab_add_loop_duration_5451",true);

    /**
     * 目标状态栈
     */
    private LinkedList<Integer> mTargetStateList  = new LinkedList<>();
    /**
     * Guards mTargetStateList, which is pushed by caller commands and read by onPrepared on
     * whatever thread the core calls back from.
     */
    private Object mQueueLock = new Object();
    /**
     * 基础状态数据专用Manager
     */
    private VideoStateManager mVideoStateManager;

    /**
     * Kept so it can be re-applied to the core after the queued init and after every reset.
     */
    private boolean mIsUserDataEnable;

    /**
     * Set true as soon as the inner manager object exists, not when its queued core init has
     * finished.
     */
    private boolean mInitialized = false;

    /**
     * 判断是否是loop播放模式
     */
    private boolean isLoop = false;

    /**
     * Becomes true on the first render info (what 3) and is cleared by the status and target
     * values listed in setStatus, setPlayerStateV2 and setTargetStateV2; stall, stall-end and seek
     * statistics are recorded only while it is true.
     */
    private boolean mIsVideoRenderd;

    /**
     * Seeds the initial -20000 value into every tracker, so mPlayStateList holds -20000 twice
     * after construction.
     */
    public PDDPlayerManager() {
        PlayerLogger.i(TAG, "construct");
        mPlayerThread = new PlayerThreadImpl();
        if(PlayerGreyUtils.enableNewVideoStateManager()) {
            mVideoStateManager = new VideoStateManager();
        }
        setTargetState(-20000);
        setPlayerStateV2(-20000);
        // Written again after each reset, because the reporter is reset there.
        mPDDPlayerReporter.setFloatReportData("enable_work_thread",1.0f);
    }

    @Override
    public void setVideoListener(VideoListener listener) {
        mVideoListener = listener;
    }

    public void setPlayPosListener(PlayPosListener listener) {
        mPlayPosListener = listener;
    }

    @Override
    public boolean initMediaPlayer(final Context context, final PDDPlayerProtocol protocol) {
        // Clears old targets, picks a protocol, creates the inner manager at once and queues its
        // core init, then marks the instance initialized and fills the reporter; it always returns
        // true.
        PlayerLogger.i(TAG, "initMediaPlayer");
        clearTargetState();
        mContext = context;
        if (protocol == null) {
            // Because the lookup reads mBusinessId, mSubBusinessId and mPlayScenario,
            // setBusinessInfo and setPlayScenario must be called before this method for them to
            // affect the chosen protocol.
            mPDDPlayerProtocol = PDDProtocolController.getDynamicProtocol(context, mBusinessId, mSubBusinessId,mPlayScenario);
        } else {
            mPDDPlayerProtocol = protocol;
        }
        mPlayerType = mPDDPlayerProtocol.getPlayerType();
        // The manager is created and wired under the lock, so a queued task cannot see it before
        // its listeners are set.
        synchronized (mPlayerLock) {
            mInnerPlayerManager = new IJKPlayerCoreManager();
            mInnerPlayerManager.setVideoListener(this);
            ((IJKPlayerCoreManager) mInnerPlayerManager).setPlayPosListener(this);
            // The queued task re-checks for null, because destroy or another thread could act
            // before the work thread runs it.
            mPlayerThread.runOnWorkThread(() -> {
                synchronized (mPlayerLock) {
                    if (mInnerPlayerManager != null) {
                        mInnerPlayerManager.initMediaPlayer(context, mPDDPlayerProtocol);
                        // Applies the flag the caller may have set before init; without it a value
                        // set earlier would never reach the core.
                        mInnerPlayerManager.setUserDataDecodeEnabled(mIsUserDataEnable);
                    }
                }
            });
            mInitialized = true;
        }
        // After init both mPlayStateList and mTargetStateList hold -20006 (the target list was
        // cleared above, so it has only that entry).
        setStatus(-20006);
        setTargetState(-20006);
        //更新Reporter
        mPDDPlayerReporter.openReport();
        mPDDPlayerReporter.setContext(context);
        mPDDPlayerReporter.setFloatReportData("config_id", mPDDPlayerProtocol.getConfigId());
        mPDDPlayerReporter.setFloatReportData("player_type", mPlayerType);
        return true;
    }

    @Override
    public boolean isInitialized() {
        synchronized (mPlayerLock) {
            return mInitialized;
        }
    }

    @Override
    public void setDataSource(final Context context, final Uri uri, final Map<String, String> headers) {
        try {
            // Any exception thrown while building and queuing the request is only logged; failures
            // inside the queued task are reported through onError(0, 0) in
            // setDataSourceAllowError.
            setDataSourceAllowError(context,uri,headers);
        } catch (Exception e) {
            PlayerLogger.w(TAG, e.toString());
        }
    }

    @Override
    public void setDataSourceAllowError(final Context context,final Uri uri,final Map<String, String> headers) {
        // Records the status and keeps a MediaSource copy of uri and headers before the core is
        // touched, so the caller-side state is updated even if the queued call fails later.
        setStatus(-20001);
        mMediaSource = new MediaSource() ;
        mMediaSource.setUri(uri);
        mMediaSource.setHeaders(headers);

        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                boolean isTryPlayer = false;
                try {
                    if (mInnerPlayerManager != null) {
                        mInnerPlayerManager.setDataSourceAllowError(context, uri, headers);
                    }
                } catch (Exception e) {
                    PlayerLogger.w(TAG, "setDataSourceAllowError uri is " + uri + " playerType is " + mPlayerType + " exception is " + e);
                    // 设置URL失败，回调onError
                    onError(0, 0);
                    // Only drives the extra error log below; control flow is the same either way.
                    isTryPlayer = true;
                }
                if (isTryPlayer) {
                    PlayerLogger.e(TAG, "Core Tried All Player Type And SetDataSourceAllowError");
                }
            }
        });
    }
    @Override
    public void setDataSource(final Context context,final MediaSource mediaSource) {
        // Fills the reporter from the MediaSource on the caller thread, queues any option the URL
        // type needs, and finally queues a task that sends the business options and the source to
        // the core.
        setStatus(-20001);
        mMediaSource = mediaSource;
        String url = mediaSource.getOriginUrl();

        //更新Reporter
        getReporter().setPlayingUrl(mediaSource.getUrl());
        getReporter().setStrReportData("server_ip", mediaSource.getIpAddr());
        getReporter().setStrReportData("dns_ip", mediaSource.getIpAddr());
        getReporter().setFloatReportData("use_direct_ip",mediaSource.getHostType());
        int urlType = mediaSource.getUrlType();
        getReporter().setFloatReportData("url_type", urlType);
        //根据资源类型更新Options
        if (urlType == 2 && mediaSource.getSubMediaSource() instanceof LasSource) {
            // Only a LasSource sub-source under urlType 2 carries this start value; other urlType
            // 2 sources report nothing here.
            float startDur = ((LasSource) mediaSource.getSubMediaSource()).getLasStartDir();
            getReporter().setFloatReportData("las_start_dir",startDur);
        } else if(urlType == 3) {
            PlayerOption option = new PlayerOption("ts_url_prefix", 1, mediaSource.getPrefix());
            // Queued through setOption, so it enters the work queue before the data source task at
            // the end of this method.
            setOption(option);
        }
        // 缓存失败标记
        getReporter().setFloatReportData("is_cache_failed", urlType == 4 ? 1 : 0);
        getReporter().setStrReportData("feed_id", mediaSource.getFeedId());
        getReporter().setStrReportData("author_id", mediaSource.getAuthorId());
        getReporter().setStrReportData("source_url", mediaSource.getOriginUrl());
        // 添加播放页面from
        getReporter().setStrReportData("page_from", mediaSource.getPlayerPageFrom());
        getReporter().setFloatReportData("http_dns_resp", mediaSource.getHttpDNSResp());
        getReporter().setFloatReportData("ip_family",mediaSource.getIpFamily());

        //上报IP栈类型
        getReporter().setFloatReportData("ip_stack_type", UploadUrls.getInstance().getIpStackType());
        //支持RTC直播webrtc协议播放
        if (!TextUtils.isEmpty(url) && url.startsWith("webrtc://")) {
            // Reuses an existing play_id, or creates one and stores it, so the core session id
            // always equals the id the reporter sends; for example an empty play_id gets a fresh
            // IPlayerReporter id that is used for both.
            String playId = getReporter().getStringReportVal("play_id");
            String callBackPlayId;
            if (TextUtils.isEmpty(playId)) {
                callBackPlayId = IPlayerReporter.getPlayId();
                getReporter().setStrReportData("play_id", callBackPlayId);
            } else {
                callBackPlayId = playId;
            }
            PlayerOption option = new PlayerOption("rtc_live_session_id", 1, callBackPlayId);
            setOption(option);

            // The controller handle is chosen from the API level reported by IjkRtcLivePlay and
            // passed as a Long option.
            PlayerOption controller = new PlayerOption("rtc_live_controller_handle", 1, Long.valueOf(UploadUrls.getInstance().getRtcControllerHandle(IjkRtcLivePlay.getApiLevel())));
            setOption(controller);
        }
        // 判断是否下发首帧缓存段信息
        if (!TextUtils.isEmpty(mediaSource.getSpsPps())) {
            getReporter().setFloatReportData("is_distribute_sps_info", 1.0f);
        } else {
            getReporter().setFloatReportData("is_distribute_sps_info", 0.0f);
        }

        // 上报业务层请求url时的网络类型，并不是真实的播放网络
        if (mediaSource.getExtra() != null) {
            Object networkType = mediaSource.getExtra().get("extra_int_network_type_when_url_get");
            // Only an Integer value is reported; a missing key or any other type leaves
            // business_url_network unset.
            if (networkType instanceof Integer) {
                int type = (int) networkType;
                PddLogger.i(TAG,"setNetworkType when Url Get value = "+type);
                getReporter().setStrReportData("business_url_network", PDDReporterUtil.convertReportNetWorkType(type));
            }
        }

        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                try {
                    // Inside one task the three business options are set before the source, so the
                    // core sees them when it opens the source; a null inner manager skips all four
                    // calls.
                    if (mInnerPlayerManager != null) {
                        // 设置业务id
                        PlayerOption pidOption = new PlayerOption("biz_id", 4, mBusinessId);
                        mInnerPlayerManager.setOption(pidOption);
                        pidOption = new PlayerOption("sub_biz_id", 4, mSubBusinessId);
                        mInnerPlayerManager.setOption(pidOption);
                        pidOption = new PlayerOption("play_scenario", 4, Long.valueOf(mPlayScenario));
                        mInnerPlayerManager.setOption(pidOption);
                        // 设置数据源
                        mInnerPlayerManager.setDataSource(context, mediaSource);
                    }
                } catch (Exception e) {
                    // A core failure here is turned into onError(0, 0), which records the error
                    // and calls the listener on the external thread.
                    PlayerLogger.w(TAG, "setDataSourceAllowError uri is " + mediaSource.getUri() + " playerType is " + mPlayerType + " exception is " + e);
                    // 设置URL失败，回调onError
                    onError(0, 0);
                }
            }
        });
    }
    @Override
    public void setOption(final PlayerOption option){
        // The loop flag is tracked locally and the option is still forwarded, so both this class
        // and the core see it.
        if(option != null) {
            if("infinite_loop".equals(option.optName)) {
                isLoop = option.longVal == 1;
            }
        }
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if(mInnerPlayerManager != null) {
                    mInnerPlayerManager.setOption(option);
                }
            }
        });
    }
    @Override
    public void setProperty(final PlayerProperty property){
        if(property !=null ) {
            // Property 20404 only updates the local loop flag and returns, so the core never
            // receives it; every other property, including null, is forwarded.
            if(property.getProperty() == 20404) {
                isLoop = property.getLongVal() == 1;
                return;
            }
        }

        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if(mInnerPlayerManager != null) {
                    mInnerPlayerManager.setProperty(property);
                }
            }
        });

    }

    @Override
    public void prepareAsync() {
        PlayerLogger.d(TAG, "prepareAsync player type is " + mPlayerType);
        // Target and status are recorded before the core call is queued, so start() and onPrepared
        // see the prepare request right away.
        setTargetState(-20002);
        setTargetStateV2(-20002);
        setStatus(-20002);
        //开始到onPrepared为prepare阶段
        mPDDPlayerReporter.setTimeBegin("find_stream_info_time_duration");
        // Stores the network type at prepare time; the prepare timer started above ends when
        // onInfo receives 10006.
        mPDDPlayerReporter.setStrReportData("player_prepare_network", PDDReporterUtil.convertReportNetWorkType(NetworkUtils.getNetworkType()));
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                // Any Throwable from the core prepare, not just exceptions, is caught and turned
                // into onError(1, -2001).
                try {
                    if (mInnerPlayerManager != null) {
                        mInnerPlayerManager.prepareAsync();
                    }
                } catch (Throwable throwable) {
                    // prepare的异常整体兜住
                    PlayerLogger.w(TAG, "prepare error " + Log.getStackTraceString(throwable));
                    onError(1, -2001);
                }
            }
        });
    }

    @Override
    public void prepare() {
        // Same flow as prepareAsync, but the core call blocks the work thread, only IOException is
        // caught, and no prepare network type is stored.
        PlayerLogger.d(TAG, "prepareAsync player type is " + mPlayerType);
        setTargetState(-20002);
        setTargetStateV2(-20002);
        setStatus(-20002);
        //开始到onPrepared为prepare阶段
        mPDDPlayerReporter.setTimeBegin("find_stream_info_time_duration");
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                try {
                    if (mInnerPlayerManager != null) {
                        mInnerPlayerManager.prepare();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    onError(1, -2001);
                }
            }
        });
    }

    @Override
    public void start() {
        // 点击播放后的逻辑
        // 需要判断是否已经开始回调onPrepared
        setTargetState(20001);
        setTargetStateV2(20001);

        boolean needStart;
        // For example, calling start right after prepareAsync with the grey switches off finds no
        // 20000 in mPlayStateList, so needStart is false and onPrepared performs the core start
        // instead.
        needStart = InnerPlayerGreyUtil.enableStartOnPrepared() || (PlayerGreyUtils.enableNewVideoStateManager() ? mVideoStateManager.hasPlayerState(20000) : mPlayStateList.contains(20000));

        // When false, nothing else happens here; the recorded 20001 target is what makes
        // onPrepared issue the core start.
        if (needStart) {
            //只有已经准备好时才能触发start
            setStatus(20001);
            //重新起始时间，用于之后的计时
            mPDDPlayerReporter.keepPlayTime();
            //prepare完成到开始播放（首帧渲染完成）的阶段，我们获取这一阶段的所用时间
            mPDDPlayerReporter.setTimeBegin("old_playing_duration");
            mPDDPlayerReporter.setTimeBegin("main_thread_start_duration");
            mPlayerThread.runOnWorkThread(() -> {
                synchronized (mPlayerLock) {
                    try {
                        if (mInnerPlayerManager != null) {
                            mInnerPlayerManager.start();
                        }
                    } catch (Exception e) {
                        PlayerLogger.w(TAG, "start error " + e.toString());
                        //Start失败，回调onError
                        onError(-2001, 20001);
                    }
                }
            });
        }
    }

    @Override
    public void pause() {
        // 点击暂停后的逻辑
        setTargetState(20002);
        setTargetStateV2(20002);
        setStatus(20002);
        //记录一次停顿，stall结束
        mPDDPlayerReporter.setStallEnd("old_stall_duration");
        //记录播放时间
        mPDDPlayerReporter.keepPlayTime();

        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.pause();
                }
            }
        });
    }

    @Override
    public long getDuration() {
        // Returns 0 until initMediaPlayer has created the inner manager.
        return mInnerPlayerManager != null ? mInnerPlayerManager.getDuration() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return mInnerPlayerManager != null ? mInnerPlayerManager.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(long msec) {
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.seekTo(msec);
                }
            }
        });
    }

    @Override
    public boolean isPlaying() {
        // Only when both grey switches are on is the answer taken from the tracked state rather
        // than from the core; with the state manager missing this returns false.
        if(PlayerGreyUtils.enableNewVideoStateManager() && PlayerGreyUtils.enableNewVideoStateIsPlaying()) {
            return mVideoStateManager != null && mVideoStateManager.isPlaying();
        } else {
            return mInnerPlayerManager != null && mInnerPlayerManager.isPlaying();
        }
    }

    @Override
    public void setVolume(final float leftVolume, final float rightVolume) {
        // The reporter gets the volume at once on the caller thread; the core change is queued.
        mPDDPlayerReporter.setVolume(leftVolume,rightVolume);
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null ) {
                    mInnerPlayerManager.setVolume(leftVolume, rightVolume);
                }
            }
        });
    }

    @Override
    public void setSurface(final Surface surface) {
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.setSurface(surface);
                }
            }
        });
    }

    @Override
    public void setDisplay(final SurfaceHolder sh) {
        //内核处理
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.setDisplay(sh);
                }
            }
        });
    }

    @Override
    public void stop() {
        // reportBefore reads core statistics before the stop is queued; report and event 11 then
        // run on the caller thread without waiting for the queued stop.
        setTargetState(-20004);
        setTargetStateV2(-20004);
        setStatus(-20004);
        reportBefore();
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.stop();
                }
            }
        });
        report();
        mPDDPlayerReporter.reportEvent(11);
    }

    @Override
    public void release() {
        PlayerLogger.i(TAG, "release");
        // Same order as stop, but the reporter is also released and the context dropped, so this
        // instance needs a new initMediaPlayer before it can report again.
        setTargetState(-20005);
        setTargetStateV2(-20005);
        setStatus(-20005);
        reportBefore();
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.release();
                }
            }
        });
        report();
        mPDDPlayerReporter.reportEvent(11);
        mPDDPlayerReporter.release();
        mContext = null;
    }

    @Override
    public void destroy(boolean isErrorDestroy) {
        // Clears the initialized flag under the lock, so isInitialized turns false at once even
        // though the thread release is only queued.
        synchronized (mPlayerLock) {
            mInitialized = false;
        }
        setTargetState(-20005);
        // The V2 target tells an error destroy (-20007) apart from a normal one, while the legacy
        // target records -20005 in both cases.
        setTargetStateV2(isErrorDestroy ? -20007 : -20005);
        setStatus(-20005);
        // Releases the player thread itself from its own work queue; the inner manager is not
        // released here.
        mPlayerThread.runOnWorkThread(() -> {
            PlayerLogger.i(TAG, "destroy");
            if (mPlayerThread != null) {
                mPlayerThread.release();
            }
        });
    }

    @Override
    public void reset() {
        boolean needStop;
        // In legacy mode the check is whether stop() already added -20004 to mPlayStateList; in V2
        // mode it is whether -20004 is a recorded target. Either way a core stop is queued only
        // when no stop was recorded.
        needStop = !(PlayerGreyUtils.enableNewVideoStateManager() ? mVideoStateManager.hasTargetState(-20004) : mPlayStateList.contains(-20004));
        reportBefore();
        if (needStop) {
            mPlayerThread.runOnWorkThread(() -> {
                synchronized (mPlayerLock) {
                    if (mInnerPlayerManager != null) {
                        mInnerPlayerManager.stop();
                    }
                }
            });
        }
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.reset();
                    mInnerPlayerManager.setUserDataDecodeEnabled(mIsUserDataEnable);
                }
            }
        });
        // The session is reported before the reporter is reset, so the data collected so far is
        // sent first.
        report();
        //更新Reporter
        mPDDPlayerReporter.reset();
        clearTargetState();
        clearStatesV2();
        // All legacy and V2 states are cleared, then -20000 is pushed again below, so after a
        // reset start() cannot find an old prepared state.
        mPlayStateList.clear();
        mPDDPlayerReporter.setFloatReportData("play_scenario", mPlayScenario);
        mPDDPlayerReporter.setStrReportData("business_id", mBusinessId);
        mPDDPlayerReporter.setStrReportData("sub_business_id", mSubBusinessId);
        // mPDDPlayerProtocol is read here, so initMediaPlayer must have run before reset.
        mPDDPlayerReporter.setFloatReportData("config_id", mPDDPlayerProtocol.getConfigId());
        mPDDPlayerReporter.setFloatReportData("enable_work_thread",1.0f);
        setStatus(-20000);
        setPlayerStateV2(-20000);
        setTargetState(-20000);
    }

    /**
     * Only runs when a core exists; it hands the core to the reporter so statistics can be read
     * from it before a report.
     */
    private void reportBefore() {
        if (mInnerPlayerManager != null) {
            mPDDPlayerReporter.reportBefore(mInnerPlayerManager);
        }
    }

    @Override
    public void clearSurfaceView() {
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.clearSurfaceView();
                }
            }
        });
    }

    @Override
    public int getVideoWidth() {
        synchronized (mPlayerLock) {
            // These size readers take mPlayerLock, so they wait while a queued core task holds it.
            return mInnerPlayerManager != null ? mInnerPlayerManager.getVideoWidth() : 0;
        }
    }

    @Override
    public int getVideoHeight() {
        synchronized (mPlayerLock) {
            return mInnerPlayerManager != null ? mInnerPlayerManager.getVideoHeight() : 0;
        }
    }

    @Override
    public int getVideoSarNum() {
        synchronized (mPlayerLock) {
            return mInnerPlayerManager != null ? mInnerPlayerManager.getVideoSarNum() : 0;
        }
    }

    @Override
    public int getVideoSarDen() {
        synchronized (mPlayerLock) {
            return mInnerPlayerManager != null ? mInnerPlayerManager.getVideoSarDen() : 0;
        }
    }

    @Override
    public void setBusinessInfo(String businessId, String subBusinessId) {
        // The ids go to the reporter right away but reach the core only with the next MediaSource
        // or through the protocol lookup in initMediaPlayer.
        mPDDPlayerReporter.setStrReportData("business_id" ,businessId);
        mPDDPlayerReporter.setStrReportData("sub_business_id", subBusinessId);
        this.mBusinessId = businessId;
        this.mSubBusinessId = subBusinessId;
    }

    @Override
    public void setPlayScenario(int scenario) {
        // Stored locally so reset can write it into the reporter again, and queued for the core as
        // well.
        this.mPlayScenario = scenario;
        mPDDPlayerReporter.setFloatReportData("play_scenario", mPlayScenario);
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.setPlayScenario(scenario);
                }
            }
        });
        PlayerLogger.i(TAG, "setPlayScenario is " + this.mPlayScenario);
    }

    @Override
    public void setSpeed(float speed) {
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.setSpeed(speed);
                }
            }
        });
    }

    @Override
    public void setUserDataDecodeEnabled(boolean isEnabled) {
        // Stored first so that a later init or reset re-applies the same value to the core.
        this.mIsUserDataEnable = isEnabled;
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.setUserDataDecodeEnabled(mIsUserDataEnable);
                }
            }
        });
    }
    /**
     * 更新播控协议
     *
     */
    @Override
    public void setProtocol(PDDPlayerProtocol protocol) {
        // A null protocol is ignored and the stored protocol is kept.
        if(protocol != null) {
            mPDDPlayerProtocol = protocol;
            mPlayerThread.runOnWorkThread(() -> {
                synchronized (mPlayerLock) {
                    if (mInnerPlayerManager != null) {
                        mInnerPlayerManager.setProtocol(protocol);
                    }
                }
            });
        }
    }

    @Override
    public void onBufferingUpdate(final long percent) {
        // Core callbacks from here on are passed to the external thread before the listener is
        // called; a null listener drops the event.
        mPlayerThread.runOnExternalThread(()-> {
            if (mVideoListener != null) {
                mVideoListener.onBufferingUpdate(percent);
            }
        });
    }

    // 返回当前播放位置，当前buffer位置（单位是ms），给外部去使用
    @Override
    public void onPlayingPosition(long position ,long duration, long bufferPosition) {
        // Positions are in milliseconds and go only to mPlayPosListener.
        mPlayerThread.runOnExternalThread(()-> {
            if (mPlayPosListener != null) {
                mPlayPosListener.onPlayingPosition(position, duration, bufferPosition);
            }
        });
    }

    @Override
    public void onCompletion() {
        PlayerLogger.d(TAG,"onCompletion ");
        // 循环播放模式下不记录完成状态
        if(!isLoop) {
            // In loop mode the V2 tracker does not record completion, but the legacy status below
            // always records 20003.
            setPlayerStateV2(20003);
        }
        mPlayerThread.runOnExternalThread(() -> {
            setStatus(20003);
            // With the switch on, a completion adds to the replay and net-duration totals instead
            // of sending a full report, so one loop session is reported once at stop or release.
            if(mAddLoopPlayingDuration) {
                mPDDPlayerReporter.notifyReplayEvent();
                mPDDPlayerReporter.saveNetDuration();
            } else {
                reportBefore();
                report();
            }
            if (mVideoListener != null) {
                mVideoListener.onCompletion();
            }
        });
    }

    @Override
    public boolean onError(final int framework_err, final int impl_err) {
        PlayerLogger.w(TAG, "onError what " + framework_err + " extra " + impl_err);
        // The V2 state is taken before -20003 is pushed, so error_case records the state the
        // player was in when the error arrived.
        final int stateBeforeError = PlayerGreyUtils.enableNewVideoStateManager() ? mVideoStateManager.getState() : 0;
        setPlayerStateV2(-20003);
        mPlayerThread.runOnExternalThread(() -> {
            // In legacy mode mCurrentState is read on the external thread before setStatus
            // overwrites it with -20003.
            int errorCase = PlayerGreyUtils.enableNewVideoStateManager() ? stateBeforeError : mCurrentState;
            setStatus(-20003, framework_err);
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    //  Network Component handle error code
                    (PlayerNetManager.getInstance()).handleError(impl_err);
                }
            }
            //错误码保存，上报用
            mPDDPlayerReporter.setFloatReportData("error_code", impl_err);
            mPDDPlayerReporter.setStrReportData("error_code_str", String.valueOf(impl_err));
            mPDDPlayerReporter.setFloatReportData("error_case", errorCase);

            mPDDPlayerReporter.setFloatReportData("stall_count", mPDDPlayerReporter.getStallCount());
            //发生错误也检查stall
            mPDDPlayerReporter.checkStallWhenError();

            // The prepared time is stored in onPrepared, so only an error after a prepare with a
            // nonzero prepared time produces the full session report; event 10 is sent in every
            // case.
            if (mPDDPlayerReporter.getFloatReportMap("old_prepared_time_duration") != 0) {
                //prepare之后的error再走此上报逻辑
                reportBefore();
                report();
            }
            mPDDPlayerReporter.reportEvent(10);
            if (mVideoListener != null) {
                mVideoListener.onError(framework_err, impl_err);
            }
        });
        // Always reports the error as handled to the core.
        return true;
    }

    @Override
    public boolean onInfo(final int what, final int extra, final Object obj) {
        // What 3 is also forwarded at once on the calling thread as info 4, before the queued task
        // forwards the original 3.
        if (what == 3) {
            if (mVideoListener != null) {
                mVideoListener.onInfo(4, extra, obj);
            }
        }

        // With the grey switch on, what 10001 is forwarded at once as info 5, and again later as
        // 10001 from the queued task.
        if(what == 10001 && PlayerGreyUtils.enableSizeRotateRenderImmediately()) {
            if (mVideoListener != null) {
                mVideoListener.onInfo(5, extra, obj);
            }
        }

        mPlayerThread.runOnExternalThread(() -> {
            switch (what) {
                case 3:
                    //一次stall过程只认为stall一次
                    mPDDPlayerReporter.setStallCount(0);
                    //从onPrepared到onInfo的start这一阶段是buffer，以及开始解码
                    mPDDPlayerReporter.setTimeEnd("main_thread_start_duration");
                    // Property 1008 provides the core's inner start time, which becomes
                    // old_start_time_duration.
                    if (mInnerPlayerManager != null) {
                        IParameter startParameter = mInnerPlayerManager.getProperty(1008);
                        //open_stream_duration开始时间和播放开始时间差值
                        mPDDPlayerReporter.setFloatReportData("old_start_time_duration",startParameter.getInt64("int64_inner_start_time"));
                        mPDDPlayerReporter.saveIjkFstRenderDur(mInnerPlayerManager);
                    }
                    // From now on buffering can count as a stall and seek statistics are kept.
                    mIsVideoRenderd = true;
                    mPDDPlayerReporter.reportEvent(2);
                    break;

                case 701:
                case 704:
                    PlayerLogger.d(TAG, "MEDIA_INFO_BUFFERING_START:" + extra);

                    // True means this buffering comes from a seek or a pause and is not counted as
                    // a stall; both checks depend on switches read once at construction.
                    boolean checkIsBuffering = false;
                    if (mIsUseSeekCheck) {
                        checkIsBuffering = PDDPlayerConstant.isSeekBuffering(extra);
                    }
                    if (mIsUsePauseCheck && !checkIsBuffering) {
                        if (PlayerGreyUtils.enableNewVideoStateManager()) {
                            checkIsBuffering = mVideoStateManager.isPaused();
                        } else {
                            checkIsBuffering = (mCurrentState == 20002);
                        }
                    }

                    //渲染出来之前的buffer不算作stall
                    if (mIsVideoRenderd && !checkIsBuffering) {
                        //发生stall后，标志位置为1
                        mPDDPlayerReporter.setStallCount(1);
                        mPDDPlayerReporter.setStallEnd("old_stall_duration");
                        //开始一次stall
                        mPDDPlayerReporter.setTimeBegin("old_stall_duration");
                        //上报stall
                        mPDDPlayerReporter.reportEvent(3);
                    }
                    break;
                // Ends both the prepare timer started in prepareAsync and the open-stream timer
                // started by onNativeInvokeCallback what 2, then replaces open_stream_duration
                // with the core's own value from property 1009.
                case 10006:
                    //传输码流网络请求+解析所花费的时间
                    mPDDPlayerReporter.setTimeEnd("find_stream_info_time_duration");
                    //完成读包动作，视为Connect结束
                    mPDDPlayerReporter.setTimeEnd("open_stream_duration");
                    if (mInnerPlayerManager != null) {
                        IParameter comTimeParameter = mInnerPlayerManager.getProperty(1009);
                        mPDDPlayerReporter.setFloatReportData("tcp_connect_duration", comTimeParameter.getInt64("int64_tcp_connect_time"));
                        mPDDPlayerReporter.setFloatReportData("http_response_duration", comTimeParameter.getInt64("int64_http_response_time"));
                        mPDDPlayerReporter.setFloatReportData("open_stream_duration", comTimeParameter.getInt64("int64_open_stream_time"));
                    }
                    break;
                case 702:
                case 705:
                    // 已渲染后的stall结束，记录本次stall时长
                    if (mIsVideoRenderd) {
                        // A non-Long or non-positive duration leaves the stored stall duration
                        // unchanged, but event 4 is still sent.
                        if (obj instanceof Long) {
                            Long dur = (Long) obj;
                            if (dur > 0) {
                                mPDDPlayerReporter.setFloatReportData("old_stall_duration", dur);
                            }
                        }
                        mPDDPlayerReporter.reportEvent(4);
                    }
                    break;
                case 10200:
                    mPDDPlayerReporter.reportEvent(9);
                    break;
                case 10300:
                    // 变速播放，按速度分别计时
                    mPDDPlayerReporter.setPlayEnd("slow_play_duration");
                    mPDDPlayerReporter.setPlayEnd("fast_play_duration");
                    // For example, extra 15 starts the fast timer and extra 5 the slow timer;
                    // extra 10 ends both and starts neither.
                    if (extra > 10) {
                        mPDDPlayerReporter.setTimeBegin("fast_play_duration");
                    } else if (extra < 10) {
                        mPDDPlayerReporter.setTimeBegin("slow_play_duration");
                    }
                    break;
                case 10100:
                    // Only extra values 0 and -1 are reported; a positive Long duration is needed,
                    // and the result is 1 for 0 and 0 for -1.
                    if (mIsVideoRenderd && obj != null && (extra == 0 || extra == -1)) {
                        // arg1 == 0 准确seek，没有误差；-1 准确seek，有误差
                        if (obj instanceof Long) {
                            Long dur = (Long) obj;
                            if (dur > 0) {
                                mPDDPlayerReporter.setFloatReportData("accurate_seek_duration", dur);
                                //result 1: accurate seek success; 0: accurate seek with error
                                mPDDPlayerReporter.setFloatReportData("accurate_seek_result", extra == 0 ? 1 : 0);
                                mPDDPlayerReporter.reportEvent(18);
                            }
                        }
                    }
                    break;

                case 10011:
                    //seek点buffering时间
                    if (mIsVideoRenderd && obj != null) {
                        if (obj instanceof Long) {
                            Long dur = (Long) obj;
                            if (dur > 0) {
                                mPDDPlayerReporter.setFloatReportData("seek_buffering_duration", dur);
                                mPDDPlayerReporter.setFloatReportData("seek_dst_pos", extra);
                                mPDDPlayerReporter.reportEvent(16);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
            // Every info code, handled above or not, is forwarded to the listener in its original
            // form.
            if (mVideoListener != null) {
                mVideoListener.onInfo(what, extra, obj);
            }
        });
        return true;
    }

    @Override
    public void onPrepared() {
        // The size and duration getters take mPlayerLock, so this log waits while a queued core
        // task holds the lock.
        PlayerLogger.d(TAG, "onPrepared h: " + getVideoHeight() + " w:" + getVideoWidth() + " duration: " +
                getDuration());
        setPlayerStateV2(20000);
        boolean needStart = false;
        // The decision is read under mQueueLock because caller commands push to the target list at
        // the same time.
        synchronized (mQueueLock) {
            if(PlayerGreyUtils.enableNewVideoStateManager()){
                needStart = mVideoStateManager.isStarted();
                PlayerLogger.i(TAG, "needStart: " + needStart);
            } else {
                if (!mTargetStateList.isEmpty()) {
                    // mTargetStateList is pushed at the front, so getFirst is the newest target;
                    // after prepareAsync then start it is 20001 and playback starts, but after a
                    // later pause it is 20002 and playback does not start.
                    if (mTargetStateList.getFirst() == 20001) {
                        needStart = true;
                    }
                    PlayerLogger.i(TAG, mTargetStateList.toString());
                }
            }
        }
        if (needStart) {
            // The core start is queued on the work thread, separate from the bookkeeping task
            // below.
            mPlayerThread.runOnWorkThread(() -> {
                synchronized (mPlayerLock) {
                    if (mInnerPlayerManager != null) {
                        mInnerPlayerManager.start();
                    }
                }
            });
        }
        boolean finalNeedStart = needStart;
        mPlayerThread.runOnExternalThread(() -> {
            synchronized (mPlayerLock) {
                // In legacy mode the prepared status is recorded only on the external thread, so a
                // start() arriving before this runs still treats the player as unprepared.
                setStatus(20000);
                //收集onPrepared信息
                mPDDPlayerReporter.setFloatReportData("video_height", getVideoHeight());
                mPDDPlayerReporter.setFloatReportData("video_width", getVideoWidth());
                mPDDPlayerReporter.setFloatReportData("video_duration", ((float) getDuration()) / 1000);
                if (mInnerPlayerManager != null) {
                    IParameter preparedParameter = mInnerPlayerManager.getProperty(1007);
                    long time = preparedParameter.getInt64("int64_inner_prepared_time");
                    mPDDPlayerReporter.setFloatReportData("old_prepared_time_duration", time);
                    mPDDPlayerReporter.saveIjkCoreFstDurStat(mInnerPlayerManager);
                    boolean isHevc  = mInnerPlayerManager.getProperty(1001).getBoolean("bool_is_h265");
                    mPDDPlayerReporter.setFloatReportData("is_hevc",isHevc ? 1 : 0);
                }
                // prepare阶段结束
                mPDDPlayerReporter.setTimeEnd("main_thread_prepare_duration");
                // prepare上报
                mPDDPlayerReporter.reportEvent(1);

                // Mirrors what start() does when it starts playback itself, so the play timers
                // begin from the prepared moment.
                if (finalNeedStart) {
                    setStatus(20001);
                    //从onPrepare开始重新起始时间
                    mPDDPlayerReporter.keepPlayTime();
                    mPDDPlayerReporter.setTimeBegin("old_playing_duration");
                    mPDDPlayerReporter.setTimeBegin("main_thread_start_duration");
                }
            }
            if (mVideoListener != null) {
                mVideoListener.onPrepared();
            }
        });
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
        // With the grey switch on, the listener gets the size change at once on the calling
        // thread, and again later on the external thread.
        if(PlayerGreyUtils.enableSizeRotateRenderImmediately()) {
            if (mVideoListener != null) {
                mVideoListener.onVideoSizeChangedImmediately(width,height,sarNum,sarDen);
            }
        }
        mPlayerThread.runOnExternalThread(() -> {
            if (mVideoListener != null) {
                mVideoListener.onVideoSizeChanged(width,height,sarNum,sarDen);
            }
        });

    }

    @Override
    public void onSeekComplete() {
        mPlayerThread.runOnExternalThread(() -> {
            if (mVideoListener != null) {
                mVideoListener.onSeekComplete();
            }
        });
    }

    @Override
    public void onNativeInvokeCallback(int what, Bundle bundle) {
        PlayerLogger.d(TAG,"onNativeInvokeCallback:"+what);
        mPlayerThread.runOnExternalThread(() -> {
            switch (what) {
                case 2:
                    //从这个阶段开始读某个码流
                    mPDDPlayerReporter.setTimeBegin("open_stream_duration");
                    break;
                case 131074:
                    // The core-reported address replaces the server_ip taken from the MediaSource,
                    // except when it is empty or the loopback address.
                    String serverIp = bundle.getString("ip");
                    if (!TextUtils.isEmpty(serverIp) && !TextUtils.equals(serverIp,"127.0.0.1")) {
                        mPDDPlayerReporter.setStrReportData("server_ip", serverIp);
                    }
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public boolean onException(final int what, final int extra,final Bundle bundle) {
        mPlayerThread.runOnExternalThread(() -> {
            if (mVideoListener != null) {
                mVideoListener.onException(what,extra,bundle);
            }
            // Stored after the listener call, on the external thread.
            mPDDPlayerReporter.setFloatReportData("exception_code",what);
        });
        // Always returns false to the core.
        return false;
    }

    @Override
    public void onUserDataUpdate(final int type, final byte data[],final Bundle bundle) {
        mPlayerThread.runOnExternalThread(() -> {
            // For this type the latency is computed from the user data and the audio cache
            // duration read from core property 1005.
            if (type == -77001) {
                // Calc Audio && Video Latency
                synchronized (mPlayerLock) {
                    if (mInnerPlayerManager != null) {
                        long cache_dur = mInnerPlayerManager.getProperty(1005).getInt64("int64_audio_cache_dur");
                        mPDDPlayerReporter.updateLatency(data,cache_dur);
                    }
                }
            }
            if (mVideoListener != null) {
                mVideoListener.onUserDataUpdate(type, data, bundle);
            }
        });
    }

    /**
     * Pushes a player state into the V2 tracker only when the grey switch is on; in that mode
     * -20000 also clears the render flag.
     */
    private void setPlayerStateV2(int playerState) {
        if(PlayerGreyUtils.enableNewVideoStateManager()) {
            mVideoStateManager.pushPlayerState(playerState);
            if (playerState == -20000) {
                //一定不在渲染状态
                mIsVideoRenderd = false;
            }
        }
    }

    /**
     * Uses 777 as the sub status for every plain status update.
     */
    protected void setStatus(int status) {
        setStatus(status, 777);
    }

    /**
     * Keeps the last status in mCurrentState and appends every status to mPlayStateList; statuses
     * -20000, -20005 and -20002 mean no frame is rendered.
     */
    private void setStatus(int status, int subStatus) {
        mCurrentState = status;
        if(status == -20000 || status == -20005 || status == -20002) {
            //一定不在渲染状态
            mIsVideoRenderd = false;
        }
        // The list is only emptied by reset, so contains checks in start and reset see every
        // status recorded since the last reset.
        mPlayStateList.add(status);
    }

    /**
     * Closes any open stall, saves net and play time, sends the report for the current player
     * type, then tells the listener with info 10500.
     */
    protected void report() {
        mPDDPlayerReporter.checkStallExit();
        mPDDPlayerReporter.setStallEnd("old_stall_duration");
        mPDDPlayerReporter.saveNetDuration();
        mPDDPlayerReporter.keepPlayTime();
        mPDDPlayerReporter.report(mPlayerType);
        if (mVideoListener != null) {
            mVideoListener.onInfo(10500, 0, null);
        }
    }

    /**
     * V2 counterpart of setTargetState; targets -20002, -20005 and -20007 also clear the render
     * flag.
     */
    private void setTargetStateV2(int state) {
        if(PlayerGreyUtils.enableNewVideoStateManager()) {
            mVideoStateManager.pushTargetState(state);
            if (state == -20002 || state == -20005 || state == -20007) {
                //一定不在渲染状态
                mIsVideoRenderd = false;
            }
        }
    }

    private void setTargetState(int state) {
        synchronized (mQueueLock) {
            PlayerLogger.i(TAG, "setTargetState " + state);
            // push adds at the front, so the list runs newest first, which onPrepared relies on.
            mTargetStateList.push(state);
        }
    }

    /**
     * Used at init and reset so targets from an earlier session cannot trigger a start in
     * onPrepared.
     */
    private void clearTargetState() {
        synchronized (mQueueLock) {
            mTargetStateList.clear();
        }
    }

    /**
     * Does nothing when the V2 tracker is off, since it may not exist then.
     */
    private void clearStatesV2() {
        if(PlayerGreyUtils.enableNewVideoStateManager() ) {
            mVideoStateManager.clearStates();
        }
    }



    /**
     * 返回Reporter
     *
     */
    @Override
    public PDDPlayerReporter getReporter(){
        // Callers use this same reporter, so data they write ends up in this session's reports.
        return mPDDPlayerReporter;
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the player thread even if destroy was never called.
        PlayerLogger.i(TAG, "finalize");
        if (mPlayerThread != null) {
            mPlayerThread.release();
        }
        super.finalize();
    }

    @Override
    public IParameter getProperty(int key) {
        // Keys 1023 and 1024 are answered from the V2 tracker and never reach the core; with the
        // grey switch off they return an empty parameter.
        IParameter parameter = new CoreParameter();
        if(key == 1023) {
            if(PlayerGreyUtils.enableNewVideoStateManager()) {
                parameter.setBoolean("bool_has_prepared", mVideoStateManager.hasPlayerState(20000));
                parameter.setBoolean("bool_has_preparing", mVideoStateManager.hasTargetState(-20002));
                parameter.setBoolean("bool_has_start_command", mVideoStateManager.hasTargetState(20001));
                parameter.setBoolean("bool_has_error", mVideoStateManager.hasPlayerState(-20003));
                parameter.setBoolean("bool_has_releasing", mVideoStateManager.hasTargetState(-20005));
            }
            return parameter;
        } else if(key == 1024) {
            if(PlayerGreyUtils.enableNewVideoStateManager()) {
                parameter.setInt32("int_get_state", mVideoStateManager.getState());
            }
            return parameter;
        }
        // Any other key goes to the core, or returns an empty parameter when no core exists.
        return ((mInnerPlayerManager != null)?mInnerPlayerManager.getProperty(key):parameter);
    }

    @Override
    public void workRun(Runnable runnable){
        // Lets callers run their own task on the same work queue as the core calls.
        mPlayerThread.runOnWorkThread(runnable);
    }

}
