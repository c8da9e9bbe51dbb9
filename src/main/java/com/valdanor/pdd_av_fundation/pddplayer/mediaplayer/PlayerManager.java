/*
 * Wraps a TRONPlayerCoreManager so that public player calls do their bookkeeping on the calling
 * thread and run the real core call on mPlayerThread's work thread. The bookkeeping covers target
 * states in mVideoStateManager, data in mPlayerReporter, and the isLoop and user-data flags. Each
 * work-thread task takes mPlayerLock and does nothing when no core exists. Many tasks post their
 * result code back through runOnMainThread to VideoListener.onInfo, using a code per operation.
 * initMediaPlayer creates the core, so setMessenger, setBusinessInfo and setPlayScenario affect it
 * only when called before it. reset rebuilds reporting and state for reuse, while stop, release
 * and destroy wind the player down.
 */
package com.valdanor.pdd_av_fundation.pddplayer.mediaplayer;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import com.media.tronplayer.PlayerMessenger;
import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.config.PlayerConfig;
import com.media.tronplayer.misc.IMediaDataSource;
import com.media.tronplayer.net.PlayerNetManager;
import com.valdanor.pdd_av_foundation.network.NetworkStatus;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.constant.Parameter;
import com.valdanor.pdd_av_fundation.pddplayer.controller.ProtocolController;
import com.valdanor.pdd_av_fundation.pddplayer.listener.VideoListener;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProperty;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerProtocol;
import com.valdanor.pdd_av_fundation.pddplayer.thread.IPlayerThread;
import com.valdanor.pdd_av_fundation.pddplayer.thread.PlayerThreadImpl;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.util.ReporterUtil;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class PlayerManager implements IPlayerManager {

    private static final String TAG = "PlayerManager";
    /**
     * Starts as this object's hash code. After core init and after reset it becomes
     * "hash@coreAddr" from getCorePlayerAddr. It is volatile because the work thread writes it
     * while other threads read it for logging.
     */
    private volatile String LOG_PREFIX = "" + SafeCalls.safeHashCode(this);
    private PlayerProtocol mPlayerProtocol;
    protected PlayerReporter mPlayerReporter = new PlayerReporter();
    private IPlayerCoreManager mInnerPlayerManager;
    private IPlayerThread mPlayerThread;

    private VideoListener mVideoListener;
    /**
     * Defaults to 1. initMediaPlayer uses it to choose a dynamic protocol when none is given, and
     * reset reports it again.
     */
    private int mPlayScenario = 1;
    /**
     * Guards every use of mInnerPlayerManager inside work-thread tasks, the onError task and the
     * four video size getters, so core calls from those places never overlap.
     */
    private final Object mPlayerLock = new Object();
    private Object mQueueLock = new Object();
    private VideoStateManager mVideoStateManager;

    /**
     * Set true as soon as the init task is queued, not when it finishes. destroy clears it.
     */
    private volatile boolean mInitialized = false;
    private String mBusinessId;
    private String mSubBusinessId;
    private boolean isLoop = false;
    private PlayerMessenger mMessenger;
    /**
     * Non-zero only while the core's initMediaPlayer runs on the work thread. report() uses a
     * non-zero value to record so_load_time when the library failed to load, then zeroes it so the
     * time is recorded at most once.
     */
    private volatile long mPlayerInitBeginTime = 0;
    private boolean prepareHasCalled = false;
    /**
     * Cached so the flag can be applied again after the core is initialised and after every reset.
     */
    private boolean mIsUserDataEnable;

    /**
     * The initial player state -20000 is the same one reset pushes at its end, so a fresh and a
     * reset manager start alike.
     */
    public PlayerManager() {
        PlayerLogger.i(TAG, LOG_PREFIX, "construct");
        mPlayerThread = new PlayerThreadImpl();
        mVideoStateManager = new VideoStateManager();
        setPlayerStateV2(-20000);
        // reset sets this flag again after it clears the reporter.
        mPlayerReporter.setFloatReportData("enable_work_thread", 1.0f);
    }

    @Override
    public void setVideoListener(VideoListener videoListener) {
        mVideoListener = videoListener;
    }


    @Override
    public boolean initMediaPlayer(final Context context, PlayerProtocol playerProtocol) {
        PlayerLogger.i(TAG, LOG_PREFIX, "initMediaPlayer");
        if (playerProtocol == null) {
            mPlayerProtocol = ProtocolController.getDynamicProtocol(mBusinessId, mSubBusinessId, this.mPlayScenario);
        } else {
            mPlayerProtocol = playerProtocol;
        }
        synchronized (mPlayerLock) {
            // The core is created synchronously under the lock, so later calls see a non-null core
            // at once, even before its native init task has run.
            mInnerPlayerManager = new TRONPlayerCoreManager();
            // mMessenger is read only here, so a messenger set after this point never reaches this
            // core.
            mInnerPlayerManager.setMessenger(mMessenger);
            mPlayerThread.runOnWorkThread(() -> {
                synchronized (mPlayerLock) {
                    if (mInnerPlayerManager != null) {
                        // 初始化so 库
                        mPlayerInitBeginTime = System.currentTimeMillis();
                        getReporter().addFstVideoTimeLineEvent("3", mPlayerInitBeginTime);
                        // mPlayerProtocol is read when the task runs, so a setProtocol call made
                        // before this task executes changes the protocol passed here.
                        mInnerPlayerManager.initMediaPlayer(context, mPlayerProtocol);
                        long currentTimeMillis = System.currentTimeMillis();
                        getReporter().addFstVideoTimeLineEvent("4", currentTimeMillis);
                        getReporter().setFloatReportData("so_load_time", currentTimeMillis - mPlayerInitBeginTime);
                        // Zeroing the begin time tells report() that init has finished and stops
                        // it from recording a second load time.
                        mPlayerInitBeginTime = 0;
                        LOG_PREFIX = SafeCalls.safeHashCode(PlayerManager.this) + "@" + getCorePlayerAddr();
                        mPlayerThread.runOnMainThread(() -> {
                            if (mVideoListener != null) {
                                // 11101 tells the listener the core is ready. reset posts the same
                                // code after a core reset.
                                mVideoListener.onInfo(11101, 0, null);
                            }
                        });
                        // Any setUserDataDecodeEnabled call made before the core existed was
                        // skipped, so the cached value is applied here.
                        mInnerPlayerManager.setUserDataDecodeEnabled(mIsUserDataEnable);
                    }
                }
            });
            // Set immediately after queuing, so isInitialized may be true while the native init is
            // still pending.
            mInitialized = true;
        }

        mPlayerReporter.openReport();
        mPlayerReporter.setContext(context);
        return true;
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * 接受任意的可用Player事务
     */
    @Override
    public void setOption(final PlayerOption playerOption) {
        if (null != playerOption && SafeCalls.safeEquals("infinite_loop", playerOption.optName)) {
            // 记录是否要循环
            this.isLoop = UnboxGuard.toLong(playerOption.longVal) == 1;
        }
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.setOption(playerOption);
                }
            }
        });
    }

    @Override
    public void setOptionInWorkThread(PlayerOption option) {
        if (mInnerPlayerManager != null) {
            mInnerPlayerManager.setOptionInWorkThread(option);
        }
    }

    @Override
    public void setOptionList(final List<PlayerOption> options) {
        Iterator iterator = SafeCalls.safeIterator(options);
        while (iterator.hasNext()) {
            PlayerOption option = (PlayerOption) iterator.next();
            if (null != option && SafeCalls.safeEquals("infinite_loop", option.optName)) {
                // 记录是否要循环
                this.isLoop = UnboxGuard.toLong(option.longVal) == 1;
            }
        }
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    Iterator optionIterator = SafeCalls.safeIterator(options);
                    while (optionIterator.hasNext()) {
                        PlayerOption option = (PlayerOption) optionIterator.next();
                        mInnerPlayerManager.setOption(option);
                    }
                }
            }
        });
    }

    @Override
    public void setProperty(PlayerProperty property) {
        // Property 20404 is handled locally only. It sets isLoop from its long value and returns
        // without reaching the core, unlike the "infinite_loop" option.
        if (null != property && property.getProperty() == 20404) {
            // 记录是否要循环
            this.isLoop = UnboxGuard.toLong(property.getLongVal()) == 1;
            return;
        }
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.setProperty(property);
                }
            }
        });
    }

    @Override
    public int prepareAsync() {
        PlayerLogger.d(TAG, LOG_PREFIX, "prepareAsync called");
        setTargetStateV2(-20002);
        mPlayerReporter.setTimeBegin("find_stream_info_time_duration");
        mPlayerReporter.setStrReportData("player_prepare_network", ReporterUtil.convertReportNetWorkType(NetworkStatus.getInstance().getNetworkType()));
        getReporter().addFstVideoTimeLineEvent("6", System.currentTimeMillis());
        mPlayerThread.runOnWorkThread(() -> {
            int ret = -998;
            synchronized (mPlayerLock) {
                try {
                    final long startTime = System.currentTimeMillis();
                    getReporter().addFstVideoTimeLineEvent("7", System.currentTimeMillis());
                    if (mInnerPlayerManager != null) {
                        ret = mInnerPlayerManager.prepareAsync();
                    } else {
                        ret = -1007;
                    }
                    PlayerLogger.i(TAG, LOG_PREFIX, "prepareAsync dur:" + (System.currentTimeMillis() - startTime));
                } catch (Throwable e) {
                    PlayerLogger.w(TAG, LOG_PREFIX, "prepare error " + Log.getStackTraceString(e));
                    onError(1, -2001);
                    ret = -1009;
                } finally {
                    final int finalRet = ret;
                    mPlayerThread.runOnMainThread(() -> {
                        PlayerLogger.i(TAG, LOG_PREFIX, "prepare ret: " + finalRet + ", listener: " + (mVideoListener == null));
                        if (mVideoListener != null) {
                            mVideoListener.onInfo(-2006, finalRet, null);
                        }
                    });
                }
            }
        });
        return 1;
    }

    @Override
    public void prepare() {
        PlayerLogger.d(TAG, LOG_PREFIX, "prepare called");
        setTargetStateV2(-20002);
        mPlayerReporter.setTimeBegin("find_stream_info_time_duration");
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
    public int start() {
        setTargetStateV2(20001);
        if (PlayerConfig.canStartBeforePrepared() || mVideoStateManager.hasPlayerState(20000)) {
            mPlayerReporter.setTimeBegin("old_playing_duration");
            mPlayerReporter.setTimeBegin("main_thread_start_duration");
            getReporter().addFstVideoTimeLineEvent("8", System.currentTimeMillis());
            mPlayerThread.runOnWorkThread(() -> {
                int ret = -998;
                synchronized (mPlayerLock) {
                    try {
                        final long startTime = System.currentTimeMillis();
                        getReporter().addFstVideoTimeLineEvent("9", System.currentTimeMillis());
                        if (mInnerPlayerManager != null) {
                            ret = mInnerPlayerManager.start();
                        } else {
                            ret = -1007;
                        }
                        PlayerLogger.i(TAG, LOG_PREFIX, "startAsync dur:" + (System.currentTimeMillis() - startTime));
                    } catch (Exception e) {
                        PlayerLogger.w(TAG, LOG_PREFIX, "start error " + e.toString());
                        onError(-2001, 20001);
                        ret = -1009;
                    } finally {
                        final int finalRet = ret;
                        mPlayerThread.runOnMainThread(() -> {
                                    PlayerLogger.i(TAG, LOG_PREFIX, "start ret: " + finalRet + ", listener: " + (mVideoListener == null));
                                    if (mVideoListener != null) {
                                        // -2007 carries the start result, with the same -1007 and
                                        // -1009 values as prepareAsync.
                                        mVideoListener.onInfo(-2007, finalRet, null);
                                    }
                                }
                        );
                    }
                }
            });
            return 1;
        }
        return 1010;
    }

    @Override
    public int pause() {
        setTargetStateV2(20002);
        mPlayerReporter.setStallEnd("old_stall_duration");
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                final long startTime = System.currentTimeMillis();
                int ret;
                if (mInnerPlayerManager != null) {
                    ret = mInnerPlayerManager.pause();
                } else {
                    ret = -1007;
                }
                PlayerLogger.i(TAG, LOG_PREFIX, "pauseAsync dur:" + (System.currentTimeMillis() - startTime));
                final int finalRet = ret;
                mPlayerThread.runOnMainThread(() -> {
                    PlayerLogger.i(TAG, LOG_PREFIX, "pause ret: " + finalRet + ", listener: " + (mVideoListener == null));
                    if (mVideoListener != null) {
                        mVideoListener.onInfo(-2009, finalRet, null);
                    }
                });
            }
        });
        return 1;
    }

    /**
     * Read without mPlayerLock, straight from the core. Returns 0 when no core exists.
     */
    @Override
    public long getDuration() {
        long duration = 0;
        if (mInnerPlayerManager != null) {
            duration = mInnerPlayerManager.getDuration();
        }
        return duration;
    }

    @Override
    public long getCurrentPosition(boolean real) {
        long currentPosition = 0;
        if (mInnerPlayerManager != null) {
            currentPosition = mInnerPlayerManager.getCurrentPosition(real);
        }
        return currentPosition;
    }

    @Override
    public int seekTo(long msec) {
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                final long startTime = System.currentTimeMillis();
                int ret;
                if (mInnerPlayerManager != null) {
                    ret = mInnerPlayerManager.seekTo(msec);
                } else {
                    ret = -1007;
                }
                PlayerLogger.i(TAG, LOG_PREFIX, "seekToAsync dur:" + (System.currentTimeMillis() - startTime));

                final int finalRet = ret;
                mPlayerThread.runOnMainThread(() -> {
                    PlayerLogger.i(TAG, LOG_PREFIX, "seekTo ret: " + finalRet + ", listener: " + (mVideoListener == null));
                    if (mVideoListener != null) {
                        mVideoListener.onInfo(-2010, finalRet, null);
                    }
                });
            }
        });
        return 1;
    }

    @Override
    public boolean isPlaying() {
        return mVideoStateManager.isPlaying();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // The reporter gets the volume immediately, while the core change waits for the work
        // thread.
        mPlayerReporter.setVolume(leftVolume, rightVolume);
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.setVolume(leftVolume, rightVolume);
                }
            }
        });
    }

    @Override
    public int stop() {
        setTargetStateV2(-20004);
        reportBefore();
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                int ret;
                if (mInnerPlayerManager != null) {
                    ret = mInnerPlayerManager.stop();
                } else {
                    ret = -1007;
                }
                final int finalRet = ret;
                mPlayerThread.runOnMainThread(() -> {
                    if (mVideoListener != null) {
                        mVideoListener.onInfo(-2008, finalRet, null);
                    }
                });
            }
        });

        mPlayerReporter.setFloatReportData("has_called_stop", 1.0f);
        report();
        mPlayerReporter.reportEvent(11);
        return 1;
    }

    @Override
    public int release() {
        PlayerLogger.i(TAG, LOG_PREFIX, "release");
        setTargetStateV2(-20005);
        reportBefore();
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                int ret;
                if (mInnerPlayerManager != null) {
                    ret = mInnerPlayerManager.release();
                } else {
                    ret = -1007;
                }
                final int finalRet = ret;
                mPlayerThread.runOnMainThread(() -> {
                    if (mVideoListener != null) {
                        mVideoListener.onInfo(-2012, finalRet, null);
                    }
                });
            }
        });
        if (mVideoStateManager.hasTargetState(-20002)) {
            report();
        }
        mPlayerReporter.reportEvent(11);
        mPlayerReporter.release();
        return 1;
    }

    @Override
    public int destroy(boolean isRemove) {
        mInitialized = false;
        setTargetStateV2(isRemove ? -20007 : -20005);
        mPlayerThread.runOnWorkThread(() -> {
            PlayerLogger.i(TAG, LOG_PREFIX, "destroy");
            if (mPlayerThread != null) {
                mPlayerThread.release();
            }
        });

        return 1;
    }

    @Override
    public void reset() {
        // Reporting data is captured before pending external messages are dropped.
        reportBefore();
        PlayerLogger.i(TAG, LOG_PREFIX, "reset, removeAllMessages in main thread");
        // Drops queued external messages, such as the tasks onError hands to runOnExternalThread.
        mPlayerThread.removeAllExternalMessages();
        // A core stop is queued only when stop() has not already been requested as a target state.
        if (!mVideoStateManager.hasTargetState(-20004)) {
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
                    // The core's reset may lose the user-data flag, so the cached value is applied
                    // again. LOG_PREFIX is then refreshed from the core address, and 11101 is
                    // posted again.
                    mInnerPlayerManager.setUserDataDecodeEnabled(mIsUserDataEnable);
                    LOG_PREFIX = SafeCalls.safeHashCode(PlayerManager.this) + "@" + getCorePlayerAddr();
                    mPlayerThread.runOnMainThread(() -> {
                        if (mVideoListener != null) {
                            mVideoListener.onInfo(11101, 0, null);
                        }
                    });
                }
            }
        });
        // The steps from here run on the calling thread, before the queued core reset. They report
        // the old session, reset the reporter, clear the state history, restore the scenario and
        // business data, and push -20000 as the constructor does.
        report();
        mPlayerReporter.reset();
        clearStatesV2();
        mPlayerReporter.setFloatReportData("play_scenario", mPlayScenario);
        mPlayerReporter.setStrReportData("business_id", mBusinessId);
        mPlayerReporter.setStrReportData("sub_business_id", mSubBusinessId);
        mPlayerReporter.setFloatReportData("enable_work_thread", 1.0f);
        setPlayerStateV2(-20000);
    }

    @Override
    public void reportBefore() {
        if (mInnerPlayerManager != null) {
            mPlayerReporter.reportBefore(mInnerPlayerManager, null);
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
    public void setSurface(final Surface surface) {
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.setSurface(surface);
                }
            }
        });
    }

    /**
     * Runs on the calling thread but takes mPlayerLock, so it waits for any core task in progress.
     * Returns 0 without a core.
     */
    @Override
    public int getVideoWidth() {
        synchronized (mPlayerLock) {
            if (mInnerPlayerManager != null) {
                return mInnerPlayerManager.getVideoWidth();
            } else {
                return 0;
            }
        }
    }

    @Override
    public int getVideoHeight() {
        synchronized (mPlayerLock) {
            if (mInnerPlayerManager != null) {
                return mInnerPlayerManager.getVideoHeight();
            } else {
                return 0;
            }
        }
    }

    @Override
    public int getVideoSarNum() {
        synchronized (mPlayerLock) {
            if (mInnerPlayerManager != null) {
                return mInnerPlayerManager.getVideoSarNum();
            } else {
                return 0;
            }
        }
    }

    @Override
    public int getVideoSarDen() {
        synchronized (mPlayerLock) {
            if (mInnerPlayerManager != null) {
                return mInnerPlayerManager.getVideoSarDen();
            } else {
                return 0;
            }
        }
    }

    @Override
    public void setBusinessInfo(String businessId, String subBusinessId) {
        mPlayerReporter.setStrReportData("business_id", businessId);
        mPlayerReporter.setStrReportData("sub_business_id", subBusinessId);
        mBusinessId = businessId;
        mSubBusinessId = subBusinessId;
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                try {
                    if (mInnerPlayerManager != null) {
                        mInnerPlayerManager.setOption(new PlayerOption("biz_id", 4, mBusinessId));
                        mInnerPlayerManager.setOption(new PlayerOption("sub_biz_id", 4, mSubBusinessId));
                        mInnerPlayerManager.setBusinessInfo(mBusinessId, mSubBusinessId);
                    }
                } catch (Exception e) {
                }
            }

        });
    }

    @Override
    public void setPlayScenario(int playScenario) {
        mPlayerReporter.setFloatReportData("play_scenario", playScenario);
        this.mPlayScenario = playScenario;
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.setPlayScenario(playScenario);
                }
            }
        });
        PlayerLogger.i(TAG, LOG_PREFIX, "setPlayScenario is " + mPlayScenario);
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
        mIsUserDataEnable = isEnabled;
        mPlayerThread.runOnWorkThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    mInnerPlayerManager.setUserDataDecodeEnabled(mIsUserDataEnable);
                }
            }
        });
    }

    /**
     * 上层可以进行setting进行配置相关的option信息
     */
    @Override
    public void setProtocol(final PlayerProtocol protocol) {
        // A null protocol is ignored. A non-null one is stored for initMediaPlayer's init task and
        // forwarded to any existing core.
        if (protocol != null) {
            mPlayerProtocol = protocol;
            mPlayerThread.runOnWorkThread(() -> {
                synchronized (mPlayerLock) {
                    if (mInnerPlayerManager != null) {
                        mInnerPlayerManager.setProtocol(protocol);
                    }
                }
            });
        }
    }

    /**
     * Captures the state before pushing -20003, so error_case records where playback failed. For
     * example, a prior state of 20000 reports error_case 20000. The rest runs on the external
     * thread. Its use of mPlayerLock waits for the calling work task, which may still hold that
     * lock, to finish.
     */
    private void onError(int what, final int extra) {
        PlayerLogger.w(TAG, LOG_PREFIX, "onError what " + what + " extra " + extra);
        final int errorCase = mVideoStateManager.getState();
        setPlayerStateV2(-20003);
        mPlayerThread.runOnExternalThread(() -> {
            synchronized (mPlayerLock) {
                if (mInnerPlayerManager != null) {
                    // The error code reaches PlayerNetManager only when a core exists.
                    PlayerNetManager.getInstance().onPlayerError(extra);
                }
            }
            mPlayerReporter.setFloatReportData("error_code", extra);
            mPlayerReporter.setStrReportData("error_code_str", String.valueOf(extra));
            // 记录出错时的播放状态
            mPlayerReporter.setFloatReportData("error_case", errorCase);

            //  错误时调用 Report，检查是否有未上传的卡顿记录
            mPlayerReporter.checkStallWhenError();

            // 已经 prepared 过则补报一次
            if (mVideoStateManager.hasPlayerState(20000)) {
                // A full report is added only if player state 20000 was recorded before the error.
                reportBefore();
                report();
            }
            // 在Onerror时上报埋点
            mPlayerReporter.reportEvent(10);

            if (mVideoListener != null) {
                // The listener's onError is called last, on the external thread, after all
                // reporting is done.
                mVideoListener.onError(what, extra);
            }
        });
    }

    // Internal State
    @Override
    public void setPlayerStateV2(int state) {
        mVideoStateManager.pushPlayerState(state);
    }

    @Override
    public void report() {
        mPlayerReporter.setStallEnd("old_stall_duration");
        if (!TronMediaPlayer.isSoLoaded()) {
            mPlayerReporter.setFloatReportData("so_load_failed", TronMediaPlayer.getSoLoadFailedCode());
            if (mPlayerInitBeginTime != 0) {
                mPlayerReporter.setFloatReportData("so_load_time", (System.currentTimeMillis() - mPlayerInitBeginTime));
                mPlayerInitBeginTime = 0;
            }
        }
        mPlayerReporter.report();
        // 播放器上报事件回调
        if (mVideoListener != null) {
            mVideoListener.onInfo(10500, 0, null);
        }
    }

    /**
     * Records a requested state. hasTargetState reads these to gate reporting in release and
     * reset.
     */
    @Override
    public void setTargetStateV2(int state) {
        mVideoStateManager.pushTargetState(state);
    }

    /**
     * Used by reset to empty both state histories before -20000 is pushed again.
     */
    private void clearStatesV2() {
        mVideoStateManager.clearStates();
    }

    @Override
    public PlayerReporter getReporter() {
        return mPlayerReporter;
    }

    @Override
    protected void finalize() throws Throwable {
        PlayerLogger.i(TAG, LOG_PREFIX, "finalize");
        mPlayerThread.release();
        super.finalize();
    }

    @Override
    public IParameter getProperty(int property) {
        IParameter parameter = new Parameter();
        if (property == 1023) {
            parameter.setBoolean("bool_is_playing", mVideoStateManager.isPlaying());
            parameter.setBoolean("bool_is_prepare", mVideoStateManager.isPrepare());
            parameter.setBoolean("bool_is_pause", mVideoStateManager.isPaused());
            parameter.setBoolean("bool_is_started", mVideoStateManager.isStarted());
            parameter.setBoolean("bool_has_prepared", mVideoStateManager.hasPlayerState(20000));
            parameter.setBoolean("bool_has_preparing", mVideoStateManager.hasTargetState(-20002));
            parameter.setBoolean("bool_has_start_command", mVideoStateManager.hasTargetState(20001));
            parameter.setBoolean("bool_has_error", mVideoStateManager.hasPlayerState(-20003));
            parameter.setBoolean("bool_has_releasing", mVideoStateManager.hasTargetState(-20005));
            parameter.setBoolean("bool_is_stop", mVideoStateManager.isStop());
            return parameter;
        } else if (property == 1024) {
            parameter.setInt32("int_get_state", mVideoStateManager.getState());
            return parameter;
        }
        if (mInnerPlayerManager != null) {
            return mInnerPlayerManager.getProperty(property);
        }
        return parameter;
    }

    @Override
    public void workRun(Runnable r) {
        mPlayerThread.runOnWorkThread(r);
    }

    @Override
    public void mainRun(Runnable r) {
        mPlayerThread.runOnMainThread(r);
    }


    /**
     * Reads property 1025 from the core to build LOG_PREFIX. Returns null without a core.
     */
    private String getCorePlayerAddr() {
        String corePlayerAdder = null;
        if (mInnerPlayerManager != null) {
            IParameter parameter = mInnerPlayerManager.getProperty(1025);
            corePlayerAdder = parameter.getString("str_core_player_addr");
        }
        return corePlayerAdder;
    }

    @Override
    public void setReporter(PlayerReporter reporter) {
        mPlayerReporter = reporter;
    }

    @Override
    public void setPreCreateCodecInfo(String mime, boolean w, boolean h) {
        if (mInnerPlayerManager != null) {
            mInnerPlayerManager.setPreCreateCodecInfo(mime, w, h);
        }
    }

    @Override
    public void setDataSource(String path, String[] keys, String[] values) {
        if (mInnerPlayerManager != null) {
            mInnerPlayerManager.setDataSource(path, keys, values);
        }
    }

    @Override
    public void setDataSource(IMediaDataSource dataSource) {
        if (mInnerPlayerManager != null) {
            mInnerPlayerManager.setDataSource(dataSource);
        }
    }

    @Override
    public void setDataSourceFd(int fd) {
        if (mInnerPlayerManager != null) {
            mInnerPlayerManager.setDataSourceFd(fd);
        }
    }

    @Override
    public void setMessenger(PlayerMessenger handler) {
        this.mMessenger = handler;
    }

    @Override
    public boolean isLoop() {
        return this.isLoop;
    }

    @Override
    public void setIsCloseMediaCodec(boolean isClose) {
        if (mInnerPlayerManager != null) {
            mInnerPlayerManager.setIsCloseMediaCodec(isClose);
        }
    }

    @Override
    public void startImmediately() {
        if (mInnerPlayerManager != null) {
            mInnerPlayerManager.start();
        }
    }

    @Override
    public TronMediaPlayer getTronMediaPlayer() {
        if (mInnerPlayerManager != null) {
            return mInnerPlayerManager.getTronMediaPlayer();
        }
        return null;
    }
}
