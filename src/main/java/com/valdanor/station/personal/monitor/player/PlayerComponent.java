/*
 * Drives the monitor page's video player: it turns the selected channel and play session into a
 * play-URL request, starts the player on the returned URL, and pauses or stops it on user action,
 * channel change, completion or release. The player controller is created only after the dynamic
 * library check calls back, so every path that touches it first checks for null. The channel's
 * playType picks the v1 or v2 presenter for both the URL request and the stop request; v1 streams
 * also get a quality parameter on the URL and a repeating keep-alive request. playerStatus, the
 * current session and a heartbeat generation counter are shared by the click handlers, the player
 * listeners, the lifecycle observer and the delayed heartbeat task.
 */
package com.valdanor.station.personal.monitor.player;

import android.app.PddActivityThread;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.playcontrol.controller.OutterPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayControl;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayScenes;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayErrorListener;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayEventListener;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.utils.litedyso.LiteDySoCheckComponent;
import com.valdanor.station.biztools.utils.litedyso.LiteDySoInfo;
import com.valdanor.station.biztools.utils.litedyso.SoCheckCallback;
import com.valdanor.station.biztools.utils.litedyso.SoCheckConfig;
import com.valdanor.station.biztools.utils.litedyso.SoFetchListener;
import com.valdanor.station.biztools.utils.litedyso.SoVariant;
import com.valdanor.station.dynamicso.DySoLoadUtil;
import com.valdanor.station.personal.monitor.MonitorPlayerView;
import com.valdanor.station.personal.monitor.entity.ChannelListEntity.ChannelInfo;
import com.valdanor.station.personal.monitor.entity.PlayStreamEntity;
import com.valdanor.station.personal.monitor.entity.PlaySession;
import com.valdanor.station.personal.monitor.entity.PlayUrlEntity;
import com.valdanor.station.personal.monitor.entity.StreamStatusEntity;
import com.valdanor.station.personal.monitor.play.PlayQuality;
import com.valdanor.station.personal.monitor.play.PlayerPresenter;
import com.valdanor.station.personal.monitor.presenter.PlayerCallback;
import com.valdanor.station.personal.monitor.presenter.player.PlayType;
import com.valdanor.station.personal.monitor.presenter.player.PlayerTypeV1Presenter;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PlayerComponent implements View.OnClickListener, PlayerOpListener {
    private static final String TAG = "SPlay.PlayerComponent";
    /**
     * Delay in milliseconds before each v1 heartbeat, used both for the first beat after playStart
     * and for every reschedule after a reply.
     */
    private static final int HEART_BEAT_PERIOD = 10000;

    private BaseStationActivity activity;
    /**
     * Starts as an empty LIVE session, so isLive() is true and reportPlayEvent has a session to
     * read before setPlayInfo is ever called; setPlayInfo later replaces the whole object.
     */
    private PlaySession playInfo = new PlaySession("", "", com.valdanor.station.personal.monitor.presenter.player.PlayType.LIVE);
    private PlayerTypeV1Presenter v1Requester;
    private PlayerPresenter v2Requester;
    /**
     * Stays null until the library check reports success and initPlayer runs, and is set back to
     * null by playRelease.
     */
    private PlayControl playController;
    private BaseVideoView videoView;
    private ImageView voiceIcon;
    private ImageView playControlIcon;
    private int screenWidth;
    private int screenHeight;
    private final int defaultWidth;
    private final int defaultHeight;
    /**
     * Last stream data returned by the v1 request; it is kept after a stop, so heartbeats, quality
     * changes and stop requests all use the most recent v1 reply.
     */
    private PlayStreamEntity.PlayStreamInfo playEntityV1;
    /**
     * Last URL data from the v2 request; its urlId is what the v2 stop request sends.
     */
    private PlayUrlEntity.PlayUrlInfo playEntityV2;
    private StreamStatusEntity.StreamStatus playUrlResult;
    private TextView titleView;
    private TextView subtitleView;
    private ChannelInfo channelInfo;
    private MonitorPlayerView pageHost;
    private SoCheckCallback popupController;
    private LinearLayout controlLayout;

    /**
     * 表示状态:  0-停止、10-暂停、20-播放中
     */
    private int playerStatus = 0;

    /**
     * Set only by playRelease, after which any heartbeat still queued returns without sending a
     * request.
     */
    private boolean isReleased = false;

    /**
     * Holds the fetched duration times 1000 (set in playStart), and is passed to updateProgress
     * together with heartBeatElapsed.
     */
    private long playStartTime = 0;
    /**
     * Grows by 1000 on each lifecycle change while a non-live stream plays, and is reset to 0 when
     * the player reports its real start.
     */
    private long heartBeatElapsed = 0;
    /**
     * Bumped whenever the heartbeat chain must end or restart; a heartbeat reply is acted on only
     * if the counter still matches the value read when that request was sent.
     */
    private int heartBeatGeneration = 0;

    /**
     * True between a v1 quality switch and the next start event, so that event is not treated as a
     * new session start and the progress counter does not advance.
     */
    private boolean isQualityChanged = false;

    private LiteDySoInfo soInfo;
    private MutableLiveData<Integer> lifecycleData;

    /**
     * The activity must also implement MonitorPlayerView, because of the cast below. The field
     * initializers for lifecycleObserver and heartBeatTask run before this body, so bindLifecycle
     * here already has a non-null observer.
     */
    public PlayerComponent(BaseStationActivity activity, MutableLiveData<Integer> lifecycle) {
        this.activity = activity;
        this.pageHost = (MonitorPlayerView) activity;
        v1Requester = new PlayerTypeV1Presenter(activity);
        v2Requester = new PlayerPresenter(activity);
        playControlIcon = activity.findViewById(R.id.iv_player_control);
        playControlIcon.setOnClickListener(this);

        voiceIcon = activity.findViewById(R.id.iv_player_voice);
        voiceIcon.setOnClickListener(this);

        screenWidth = ScreenUtil.getFullScreenWidth(activity);
        screenHeight = ScreenUtil.getFullScreenHeight(activity);
        PLog.i(TAG, "screen.height: " + screenHeight + ", screen.width: " + screenWidth);
        // Falls back to fixed dip sizes when the screen query gives 0 or less, so the size fields
        // are never below 1.
        if (screenWidth < 1) {
            screenWidth = ScreenUtil.dip2px(1080);
        }
        if (screenHeight < 1) {
            screenHeight = ScreenUtil.dip2px(2400);
        }
        defaultWidth = screenWidth;
        // A 0.56 height-to-width ratio; for example, a width of 1080 gives 604, because 604.8 is
        // truncated by the int cast.
        defaultHeight = (int) (this.defaultWidth * 0.56);

        videoView = this.activity.findViewById(R.id.bvv_bvv_id);
        videoView.setBaseVideoOpListener(this);

        titleView = activity.findViewById(R.id.tv_player_title);
        if (channelInfo != null) {
            NullSafeOps.safeSetText(titleView, channelInfo.channelName);
        }
        subtitleView = activity.findViewById(R.id.tv_player_subtitle);
        soInfo = new LiteDySoInfo();
        SoCheckConfig soCheckConfig = new SoCheckConfig(new SoCheckConfig.SoCheckConfigBuilder()
                .setTitle("温馨提示")
                .setMessage("升级到最新组件包")
                .setConfirmText("马上重试")
                .setCancelText("退出页面")
                .setReadyToast("组件包加载成功")
                .setCancelToast("组件包加载失败")
                .setRetryToast("下载中，请稍等")
                .setFinishOnFail(true));
        // The check component shows the configured dialog and toasts for the TRONAVX library; only
        // its success callback builds the player, so nothing can play until it fires.
        popupController = new LiteDySoCheckComponent(this.activity,
                soInfo,
                SoVariant.TRONAVX,
                new SoFetchListener() {
                    @Override
                    public void onSoFetched(String successVariant) {
                        initPlayer(PlayScenes.BizScene.LOGISTICS_MONITOR.bizName);
                    }
                },
                soCheckConfig);
        popupController.setSoVersion("monitor_player");
        popupController.startCheck();

        // Also asks for the TRONNAP library, with no callback, so nothing here waits for the
        // result.
        List<String> soList = Arrays.asList(SoVariant.TRONNAP.getValue());
        DySoLoadUtil.checkAndFetchSo(soList, null);

        bindLifecycle(lifecycle);

        controlLayout = this.activity.findViewById(R.id.ll_control);
    }

    /**
     * On every value posted to the lifecycle LiveData, posts one progress tick to the UI thread
     * through the video view; the value itself is ignored.
     */
    private final Observer<Integer> lifecycleObserver = new Observer<Integer>() {

        private void refreshProgress(BaseVideoView view) {
            // Ticks only while playing (status 20), for non-live sessions that are not mid quality
            // switch. For example, three changes during playback move heartBeatElapsed from 0 to
            // 3000.
            if (playerStatus == 20 && !isLive() && !isQualityChanged) {
                heartBeatElapsed = heartBeatElapsed + 1000;
                view.updateProgress(playStartTime, heartBeatElapsed);
            }
        }

        @Override
        public void onChanged(Integer pageStatus) {
            dispatchChange(pageStatus);
        }

        public void dispatchChange(Integer pageStatus) {
            SafeInvoker.acceptOnUiThread(videoView, view -> this.refreshProgress(view));
        }
    };

    /**
     * A null session counts as not live, so the time text is shown.
     */
    private boolean isLive() {
        if (playInfo == null) {
            return false;
        }
        return playInfo.playType == com.valdanor.station.personal.monitor.presenter.player.PlayType.LIVE;
    }

    private void refreshCoverVisibility() {
        if (isLive()) {
            videoView.showTimeText(false);
        } else {
            videoView.showTimeText(true);
        }
    }

    /**
     * Validates the channel and session, applies the five-minute playback rule, then asks the
     * presenter chosen by the channel's playType for a URL; a playType other than v1 or v2 sends
     * no request. The reply callback starts playback.
     */
    private void startPlay(String scene) {
        if (channelInfo == null) {
            PLog.e(TAG, "startPlayRequest dto is null");
            return;
        }
        if (playInfo == null) {
            PLog.e(TAG, "startPlayRequest but mCurPlayInfo is null");
            return;
        }

        //点播本地时间最早只能5分钟前
        if (playInfo.selectedTime != null && AbTest.isTrue("ab_pro_5min_play_50500", true)) {
            // For example, with the local time at 12:00:00 and a selected time of 11:57:00, the
            // gap is 180000 ms, which is 300000 or less, so the page reopens playback at 11:55:00
            // instead. A gap of exactly 300000 also redirects.
            if (playInfo.selectedTime.getTime() > TimeStamp.getRealLocalTimeV2()) {
                ToastUtil.showWithContext(activity, "不能选择未来时间点");
                return;
            } else if (TimeStamp.getRealLocalTimeV2() - playInfo.selectedTime.getTime() <= 300000L) {
                ToastUtil.showWithContext(activity, "最近5分钟视频在存储中，请从5分钟前开始播放");
                Date fiveMinBefore = new Date(TimeStamp.getRealLocalTimeV2() - 300000L);
                PLog.i(TAG, "startPlayRequest abort, fiveMinBefore: " + fiveMinBefore);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String fiveMinBeforeText = formatter.format(fiveMinBefore);
                pageHost.openPlayback(new PlaySession(fiveMinBeforeText, "", com.valdanor.station.personal.monitor.presenter.player.PlayType.PLAY_BACK), false, true, "fiveMinBefore");
                return;
            }
        }

        PLog.i(TAG, "StartPlayRequest, channel: " + channelInfo.channelId + ", scene: " + scene);
        // The channel and session are captured in locals, so a reply that arrives after
        // setPlayInfo or setChannelInfo still writes to the session and channel it was requested
        // for.
        ChannelInfo dto = channelInfo;
        PlaySession localInfo = playInfo;
        // The session is reset before pressTime is stamped, so timing for this attempt is measured
        // from this call.
        localInfo.reset();
        localInfo.pressTime = TimeStamp.getRealLocalTimeV2();

        if (TextUtils.equals(dto.playType, "v1")) {
            // A fresh v1 request clears any pending quality-switch state, so the next start event
            // is handled as a new start.
            isQualityChanged = false;
            v1Requester.requestPlay(dto.deviceId, dto.channelId, localInfo.startTime, localInfo.operateTime, pageHost.getPlayerState().getCode(),
                    localInfo.playType, new PlayerCallback() {
                        @Override
                        public void onPlayResult(boolean success, StreamStatusEntity.StreamStatus streamStatus, PlayStreamEntity.PlayStreamInfo streamInfo, boolean opSuccess) {
                            if (dto == null || localInfo == null) {
                                PLog.e(TAG, "startPlayRequest onPlayV1DataReady dto is null");
                                return;
                            }
                            PLog.i(TAG, "onPlayV1DataReady: " + dto.channelId + ", fetchUrlSuccess: " + success);
                            // The overlay shows only on failure; clicking it calls onOverlayClick,
                            // which retries.
                            videoView.setOverlayVisible(!success);

                            // Error codes go through recordFirstErrorCode: code 2 when opSuccess
                            // is false, code 3 when the URL fetch fails. Code 3 also ends the
                            // attempt, but code 2 does not.
                            if (!opSuccess) {
                                localInfo.recordFirstErrorCode(2);
                            }

                            localInfo.urlResponseTime = TimeStamp.getRealLocalTimeV2();
                            if (!success) {
                                localInfo.recordFirstErrorCode(3);
                                return;
                            }

                            // sessionId becomes the play URL and is later reported as the "url"
                            // tag.
                            localInfo.sessionId = streamStatus == null ? "" : streamStatus.playUrl;
                            if (streamInfo == null || streamStatus == null) {
                                PLog.e(TAG, "onPlayV1DataReady error data");
                                return;
                            }
                            playEntityV1 = streamInfo;
                            playUrlResult = streamStatus;
                            // The v1 path stores the reply in the fields first, because
                            // playV1WithQuality reads the URL from playUrlResult rather than
                            // taking it as a parameter.
                            playV1WithQuality(localInfo, dto);
                        }
                    }, localInfo);
        } else if (TextUtils.equals(dto.playType, "v2")) {
            v2Requester.requestPlay(dto.deviceId, dto.channelId, localInfo.startTime, localInfo.operateTime, pageHost.getPlayerState().getCode(),
                    localInfo.playType, new PlayerCallback() {
                        @Override
                        public void onPlayUrlResult(boolean success, PlayUrlEntity.PlayUrlInfo playUrlInfo) {
                            if (dto == null || localInfo == null) {
                                PLog.e(TAG, "startPlayRequest onPlayV2DataReady dto is null");
                                return;
                            }
                            PLog.i(TAG, "onPlayV2DataReady: " + dto.channelId + ", fetchUrlSuccess: " + success);
                            videoView.setOverlayVisible(!success);

                            localInfo.urlResponseTime = TimeStamp.getRealLocalTimeV2();
                            if (!success) {
                                localInfo.recordFirstErrorCode(3);
                                return;
                            }
                            localInfo.sessionId = playUrlInfo == null ? "" : playUrlInfo.playUrl;
                            if (playUrlInfo == null) {
                                PLog.e(TAG, "onPlayV2DataReady error data");
                                return;
                            }

                            playEntityV2 = playUrlInfo;
                            // The v2 path plays the returned URL as it is, with no quality
                            // parameter.
                            playStart(playUrlInfo.playUrl, playUrlInfo.duration, localInfo.playType, localInfo, dto);
                        }
                    }, localInfo);
        }

    }

    /**
     * Appends transcodeName set to the view's quality label to the stored v1 URL; for example,
     * ".../s?a=1" becomes ".../s?a=1&transcodeName=" plus the label. If building the URL throws,
     * the unmodified URL is played instead.
     */
    private void playV1WithQuality(PlaySession localInfo, ChannelInfo dto) {
        if (playEntityV1 == null || playUrlResult == null) {
            PLog.e(TAG, "playStartWithQuality error data");
            return;
        }
        String quality = playUrlResult.playUrl;
        try {
            Uri.Builder builder = Uri.parse(playUrlResult.playUrl).buildUpon();
            quality = builder.appendQueryParameter("transcodeName", getPlayQuality().getLabel()).toString();
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
        }

        PLog.i(TAG, "playUrlWithQuality: " + quality);
        playStart(quality, playEntityV1.duration, localInfo.playType, localInfo, dto);
    }

    /**
     * Starts or resumes the player, hides the play icon and marks the state as 20; it is shared by
     * a new playback and a resume from pause.
     */
    private void markPlaying() {
        if (playController == null) {
            PLog.e(TAG, "IPlayController is null");
            return;
        }

        playController.start();

        NullSafeOps.safeSetImageVisibility(playControlIcon, View.GONE);

        playerStatus = 20;
    }

    /**
     * A stream that is still playing is fully stopped first, so the controller never prepares a
     * new model while in state 20. The heartbeat is then restarted: the pending task is removed,
     * the generation is bumped so replies from the old chain are dropped, and the first beat is
     * queued HEART_BEAT_PERIOD later.
     */
    private void playStart(String playUrl, int duration, com.valdanor.station.personal.monitor.presenter.player.PlayType playType,
                           PlaySession localInfo, ChannelInfo dto) {

        if (playController == null) {
            PLog.e(TAG, "IPlayController is null");
            return;
        }
        if (dto == null) {
            PLog.e(TAG, "playStart dto is null");
            return;
        }

        if (playerStatus == 20) {
            PLog.w(TAG, "error state, playStart found status is PlayerStatus.PLAYING, do playerStop");
            playerStop(false);
        }
        PLog.i(TAG, "playStart, channel: " + dto.channelId);
        PlayInfo info = buildPlayConfig(playUrl, playType);
        playController.preparePlayModel(info);

        ThreadPool.getInstance().removeUiTask(heartBeatTask);
        heartBeatGeneration++;
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", heartBeatTask, HEART_BEAT_PERIOD);

        markPlaying();
        // For example, a duration of 90 is stored as 90000.
        playStartTime = duration * 1000L;
    }

    /**
     * Runs after each delay; the checks stop the chain once the component is released or the
     * activity is finishing or destroyed.
     */
    private Runnable heartBeatTask = new Runnable() {
        @Override
        public void run() {
            if (isReleased) {
                PLog.e(TAG, "page has released, stop heartBeatV1");
                return;
            }
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                PLog.w(TAG, "heartBeatV1 stop, because of activity finish");
                return;
            }
            heartBeatV1();
        }
    };

    /**
     * Only v1 channels send keep-alives; for v2, or when no v1 stream data exists, nothing is
     * rescheduled, so the chain ends after this run.
     */
    private void heartBeatV1() {
        ChannelInfo dto = channelInfo;
        if (dto == null) {
            PLog.e(TAG, "playStart dto is null");
            return;
        }
        if (TextUtils.equals(dto.playType, "v1")) {
            PLog.i(TAG, "heartBeatV1, channel: " + channelInfo.channelId);
            if (playEntityV1 != null) {
                // The generation is captured before the request; if playStart or playStop bumps it
                // before the reply arrives, the reply is ignored and the chain is not rescheduled.
                final int generation = heartBeatGeneration;
                v1Requester.requestPlayingOrStop(playEntityV1.streamId, playEntityV1.token, false, result -> {
                    if (generation == heartBeatGeneration) {
                        onHeartBeatV1Result(result);
                    }
                });
            } else {
                PLog.e(TAG, "playEntity is null");
            }
        } else {
            PLog.i(TAG, "v2 not need heartbeat");
        }
    }

    /**
     * The URL goes into the config only as its trace id, with select type 0 and both hardware and
     * software H.265 decoding enabled.
     */
    private PlayInfo buildPlayConfig(String playUrl, com.valdanor.station.personal.monitor.presenter.player.PlayType playType) {
        return new PlayInfo.Builder()
                .setSelectType(0)
                .setTraceId(playUrl)
                .setUseHwH265(true)
                .setUseSwH265(true)
                .build();
    }

    /**
     * Reports at most once per session: playbackStarted is set before the pressTime check, so a
     * session with no press time is also marked as done and never reports.
     */
    private void reportPlayEvent() {
        if (channelInfo == null) {
            return;
        }

        if (playInfo.playbackStarted) {
            return;
        }
        playInfo.playbackStarted = true;

        if (playInfo.pressTime <= 0) {
            return;
        }

        HashMap<String, String> tagsMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(tagsMap, "play_type", channelInfo.playType);
        NullSafeOps.safeHashMapPut(tagsMap, "url", playInfo.sessionId);
        NullSafeOps.safeHashMapPut(tagsMap, "channel_id", channelInfo.channelId);
        NullSafeOps.safeHashMapPut(tagsMap, "device_id", channelInfo.deviceId);
        // play_event is the first error code the session recorded, and error_code and error_msg
        // come from the player error listener.
        NullSafeOps.safeHashMapPut(tagsMap, "play_event", playInfo.getFirstErrorCode() + "");
        NullSafeOps.safeHashMapPut(tagsMap, "error_code", playInfo.errorCode + "");
        NullSafeOps.safeHashMapPut(tagsMap, "error_msg", playInfo.errorMsg);

        HashMap<String, Float> floatMap = playInfo.buildMetrics();
        // If the session produces no metrics, nothing is sent, but the session still counts as
        // reported.
        if (floatMap.size() == 0) {
            PLog.i(TAG, "empty data ,skip report");
            return;
        }
        Logger.i(TAG, "report, floatMap: " + floatMap + ", tagsMap" + tagsMap);
        PmmReportUtil.reportPmmFloat(92024, tagsMap, floatMap);
    }


    /**
     * Acts only while playing. v1 re-requests the same stored URL with the new quality label and
     * sets isQualityChanged so the resulting start event only clears the flag. v2 goes through
     * setPlayInfo with the same session, which fully stops, tells the server, and requests a new
     * URL.
     */
    @Override
    public void onQualityChanged() {
        PLog.i(TAG, "IBaseVideoOpListener onQualityChanged" + getPlayQuality().getCode());
        if (playInfo != null && channelInfo != null && playerStatus == 20) {
            if (TextUtils.equals(channelInfo.playType, "v1")) {
                isQualityChanged = true;
                playV1WithQuality(playInfo, channelInfo);
            } else if (TextUtils.equals(channelInfo.playType, "v2")) {
                setPlayInfo(playInfo, true, "onQualityChanged");
            }
        }
    }

    /**
     * Clicking the player pauses it: playStop(false) calls playerStop(true), and no stop request
     * is sent to the server.
     */
    @Override
    public void onPlayerClick() {
        PLog.i(TAG, "IBaseVideoOpListener onPlayerContainerClicked");
        playStop(false, "baseVideoView");
    }

    /**
     * Reports the failed attempt before retrying, so the retry's reset() starts a new measurement.
     */
    @Override
    public void onOverlayClick() {
        reportPlayEvent();
        startPlay("playFetchFail");
    }

    /**
     * Observing with the activity as owner lets LiveData drop the observer when the activity is
     * destroyed; unbindLifecycle removes it earlier.
     */
    public void bindLifecycle(MutableLiveData<Integer> lifecycleData) {
        this.lifecycleData = lifecycleData;
        lifecycleData.observe(activity, lifecycleObserver);
    }

    public void unbindLifecycle() {
        try {
            if (lifecycleData != null) {
                lifecycleData.removeObserver(lifecycleObserver);
            }
        } catch (Exception e) {
            PLog.i(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The current stream is fully stopped and the stop request is sent while channelInfo still
     * points at the old channel, so the request targets the old stream. A null dto clears the
     * channel but leaves the title and subtitle as they were.
     */
    public void setChannelInfo(ChannelInfo dto, String action) {
        PLog.i(TAG, "setCurrentDeviceChannelInfoDTO, mPlayerStatus: %s, scene: %s", playerStatus, action);
        playStop(true, "setCurrentDeviceChannelInfoDTO");

        // 记录页面选中的dto
        channelInfo = dto;
        if (channelInfo != null) {
            NullSafeOps.safeSetText(titleView, channelInfo.channelName);
            if (!TextUtils.isEmpty(channelInfo.channelPrompt)) {
                NullSafeOps.safeSetText(subtitleView, channelInfo.channelPrompt);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    /**
     * Creates the controller and attaches it to the video view's container; it is reached through
     * the library check callback, and every play path before that returns early.
     */
    public void initPlayer(String bizScene) {
        PLog.i(TAG, "playInit");
        playController = new OutterPlayController(PddActivityThread.getApplication());
        playController.setBusinessInfo(bizScene, PlayScenes.PageScene.DEFAULT_NONE.sceneName);
        playController.attachContainer(videoView.getPlayerContainer());
        playController.addEventListener(new IPlayEventListener() {
            @Override
            public void onPlayerEvent(int eventCode, Bundle extra) {
                PLog.i(TAG, "eventCode: " + eventCode + ", extra: " + extra);
                // 1018 is the event this code logs as the real start. It counts only in state 20.
                // On a normal start it resets the progress counter, stamps the ready time, records
                // code 1 and marks the check dialog as shown. After a quality switch it only
                // clears the flag.
                if (eventCode == 1018) {
                    if (playerStatus == 20) {
                        if (!isQualityChanged) {
                            heartBeatElapsed = 0;
                            playInfo.playerReadyTime = TimeStamp.getRealLocalTimeV2();
                            playInfo.recordFirstErrorCode(1);
                            popupController.setDialogShown(true);
                        } else {
                            PLog.i(TAG, "reset mQualityChanged");
                            isQualityChanged = false;
                        }
                        refreshCoverVisibility();
                        PLog.i(TAG, "player real start");
                    } else {
                        PLog.e(TAG, "error state");
                    }
                } else if (eventCode == 1003) {
                    playStop(true, "playComplete");
                    PLog.i(TAG, "player real end");
                }
            }
        });

        playController.addErrorListener(new IPlayErrorListener() {
            @Override
            public void onError(int i, Bundle bundle) {
                // Errors record code 4 and the details in the session but leave playerStatus
                // unchanged.
                PLog.i(TAG, "onError i: " + i + ", bundle: " + bundle);
                playInfo.recordFirstErrorCode(4);
                playInfo.errorCode = i;
                playInfo.errorMsg = bundle == null ? "" : bundle.toString();
            }
        });
    }

    /**
     * The old session is stopped and reported before it is replaced, so its metrics are not lost.
     */
    public void setPlayInfo(PlaySession playItem, boolean needPlay, String scene) {
        PLog.i(TAG, "setPlayInfo: " + playItem + ", doPlay: " + needPlay);

        playStop(true, "setPlayInfo");
        playInfo = playItem;
        if (needPlay) {
            startPlay(scene);
        }
    }


    /**
     * When isMoment is true the player pauses and moves to state 10; otherwise it stops and moves
     * to 0. A call in state 0 does nothing, but a pause request in state 10 pauses again.
     */
    public void playerStop(boolean isMoment) {
        if (playController == null) {
            PLog.e(TAG, "playerStop IPlayController is null");
            return;
        }

        if (playerStatus == 0) {
            PLog.w(TAG, "playerStop but already is PLAY_STOP status, pause: " + isMoment);
            return;
        }

        if (isMoment) {
            playController.pause();
            playerStatus = 10;
        } else {
            playController.stop();
            playerStatus = 0;
        }

        // 无论哪种情况，iv_player_control 图标都展示play，即一个正在播放的功能
        NullSafeOps.safeSetImageVisibility(playControlIcon, View.VISIBLE);
    }

    private static void onPlayStopV2Result(Boolean aBoolean) {
        PLog.i(TAG, "playStop v2 ans: " + aBoolean);
    }

    private static void onPlayStopV1Result(Boolean aBoolean) {
        PLog.i(TAG, "playStop v1 ans: " + aBoolean);
    }

    /**
     * releaseSo true means a full stop: the player stops, the heartbeat chain ends, and the server
     * gets a stop request; false only pauses. The stop request is still sent when the player was
     * already stopped, and because the stream data is kept, a repeated call sends the same ids
     * again.
     */
    public void playStop(boolean releaseSo, String scene) {
        PLog.i(TAG, "playStop, doRequest: " + releaseSo + ", channelId: " + (channelInfo == null ? "" : channelInfo.channelId) + ", scene: " + scene + ", mPlayerStatus: " + playerStatus);

        reportPlayEvent();

        playerStop(!releaseSo);

        if (releaseSo) {
            ThreadPool.getInstance().removeUiTask(heartBeatTask);
            heartBeatGeneration++;

            ChannelInfo dto = channelInfo;
            if (dto == null) {
                PLog.e(TAG, "playStop dto is null");
                return;
            }
            if (TextUtils.equals(dto.playType, "v1")) {
                if (playEntityV1 != null) {
                    v1Requester.requestPlayingOrStop(playEntityV1.streamId, playEntityV1.token,
                            true, result -> onPlayStopV1Result(result));
                } else {
                    PLog.e(TAG, "mPlayEntityV1R is null");
                }
            } else if (TextUtils.equals(channelInfo.playType, "v2")) {
                if (playEntityV2 != null) {
                    v2Requester.requestStop(channelInfo.deviceId, channelInfo.channelId, playEntityV2.urlId,
                            result -> onPlayStopV2Result(result));
                } else {
                    PLog.e(TAG, "mPlayEntityV2R is null");
                }
            }
        }
    }


    /**
     * Resumes the prepared model without a new URL request and without touching the heartbeat
     * chain.
     */
    public void playRestart() {
        ChannelInfo dto = channelInfo;
        if (dto == null) {
            PLog.e(TAG, "playStart dto is null");
            return;
        }
        PLog.i(TAG, "playRestart, channel: " + channelInfo.channelId);

        markPlaying();
    }

    /**
     * Order matters: the full stop and server stop request run while the controller still exists,
     * then the controller is released, isReleased blocks any heartbeat already queued, and the
     * check component is finished.
     */
    public void playRelease() {
        PLog.i(TAG, "playRelease");
        playStop(true, "playerRelease");
        if (playController != null) {
            playController.release();
            playController = null;
        }
        isReleased = true;
        unbindLifecycle();
        ThreadPool.getInstance().removeUiTask(heartBeatTask);
        popupController.finishCheck();
    }


    /**
     * Returns the view's full-screen state, not playerStatus.
     */
    public boolean isVideoPlaying() {
        return videoView.isFullScreen();
    }

    /**
     * Only leaves full screen; the player's state is not changed.
     */
    public void pauseVideo() {
        videoView.exitFullScreen();
    }

    @Override
    public void onClick(View view) {
        // In state 20 the play icon is hidden, and a click here does nothing.
        if (view.getId() == R.id.iv_player_control) {
            // iv_player_control 图标都展示play，即一个正在播放的功能，点击后根据不同逻辑来播放或重播

            // 先观测当前播放器状态
            PLog.i(TAG, "iv_player_control clicked, PlayerStatus: " + playerStatus);

            // 如果是暂停状态，则直接恢复播放
            if (playerStatus == 10) {
                playRestart();
            } else if (playerStatus == 0) {
                startPlay("playControlStop");
            }
        } else if (view.getId() == R.id.iv_player_voice) {
            // Does nothing before the controller exists; otherwise it toggles flag 1 and swaps the
            // icon to match.
            if (playController == null) {
                return;
            }
            // 标志位 1 表示静音
            if (playController.hasFlags(1)) {
                playController.removeFlags(1);
                voiceIcon.setImageResource(R.drawable.icon_open_voice);
            } else {
                playController.setFlags(1);
                voiceIcon.setImageResource(R.drawable.icon_close_voice);
            }
        }
    }

    /**
     * Reschedules the next beat whether the reply is true or false; only a generation mismatch in
     * heartBeatV1 ends the chain.
     */
    private void onHeartBeatV1Result(Boolean aBoolean) {
        PLog.i(TAG, "heartBeatV1 ans: " + aBoolean);
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "heartBeatV1", heartBeatTask, HEART_BEAT_PERIOD);
    }

    /**
     * The quality is held by the video view; this component only reads it, for the log and for the
     * v1 transcodeName parameter.
     */
    public PlayQuality getPlayQuality() {
        return videoView.getPlayQuality();
    }

}
