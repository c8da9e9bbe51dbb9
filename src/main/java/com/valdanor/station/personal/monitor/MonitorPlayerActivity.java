/*
 * Hosts the monitor playback screen. It takes a ChannelPlayInfo from the intent, derives a play
 * mode from it and wires player, event-record, time-select and device-init components to the tab,
 * channel, time and back controls. initViews chooses the first tab and first request from playMode
 * and params as handleIntent left them. Live and playback both go through openPlayback, which
 * updates the timeline date, canBackToLive and the time button before handing the session to
 * PlayerComponent. A CountDownTimer posts to tickSignal every second, and the lifecycle callbacks
 * stop, release and clean up the components.
 */
package com.valdanor.station.personal.monitor;

import android.arch.lifecycle.MutableLiveData;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.personal.monitor.deviceinit.DeviceInitComponent;
import com.valdanor.station.personal.monitor.dialog.ChannelListAdapter;
import com.valdanor.station.personal.monitor.dialog.ChannelListDialog;
import com.valdanor.station.personal.monitor.entity.ChannelListEntity;
import com.valdanor.station.personal.monitor.entity.ChannelPlayInfo;
import com.valdanor.station.personal.monitor.entity.PlaySession;
import com.valdanor.station.personal.monitor.eventrecord.EventRecordComponent;
import com.valdanor.station.personal.monitor.eventrecord.NormalEventRecordComponent;
import com.valdanor.station.personal.monitor.player.PlayerComponent;
import com.valdanor.station.personal.monitor.presenter.ChannelListPresenter;
import com.valdanor.station.personal.monitor.presenter.player.PlayType;
import com.valdanor.station.personal.monitor.play.PlayQuality;
import com.valdanor.station.personal.monitor.timeselector.TimeSelectComponent;
import com.valdanor.station.uikit.widgets.SingleTimePickerDialog;
import com.valdanor.station.functional.CalendarUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MonitorPlayerActivity extends BaseStationActivity implements View.OnClickListener, MonitorPlayerView {
    /**
     * Receives 1 once per second from the ticker; only the timing matters, not the value. It is
     * handed to PlayerComponent in initViews.
     */
    public MutableLiveData<Integer> tickSignal;
    private PlayerComponent playerPresenter;
    private EventRecordComponent normalRecordController;

    private NormalEventRecordComponent eventRecordController;
    private TimeSelectComponent timelinePresenter;

    /**
     * True when the time button should offer a return to live: any session that is not LIVE, and
     * every session in the two record modes.
     */
    private boolean canBackToLive;
    /**
     * Holds a PlayMode code; starts as normal play and is replaced by params.monitorPlayMode in
     * handleIntent.
     */
    private int playMode;
    /**
     * Null until handleIntent parses the intent; it may stay null and is passed on to the
     * components as it is.
     */
    private ChannelPlayInfo params;

    private CountDownTimer playbackTimer;
    /**
     * 10 selects the live player view and 20 the record view; only switchTab writes it.
     */
    private int tabState;
    private LinearLayout liveTab;
    private LinearLayout eventTab;
    private LinearLayout channelButton;
    private LinearLayout timeButton;

    private ImageView timeButtonIcon;


    private ImageView eventTabIcon;

    private TextView timeLabel;
    private ConstraintLayout livePlayerContainer;
    private NestedScrollView packageRecordContainer;
    private ConstraintLayout eventRecordContainer;
    private DeviceInitComponent deviceInitController;

    public MonitorPlayerActivity() {
        // When the interceptor reports interception the constructor returns early and none of
        // these defaults are set.
        if (EfixPatchProxy.interceptNoArgs(this, 979).intercepted) {
            return;
        }
        this.tickSignal = new MutableLiveData<>();
        this.canBackToLive = false;
        this.playMode = PlayMode.NORMAL_PLAY_MODE.getCode();
        this.params = null;
        this.tabState = 10;
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.interceptNoArgs(this, 983).intercepted) {
            return;
        }
        this.findViewById(R.id.iv_back).setOnClickListener(this);
        // The ticker starts before PlayerComponent is created with tickSignal, so posts can begin
        // before the player exists.
        startTicker();
        this.liveTab = this.findViewById(R.id.ll_live_tab);
        this.timeButtonIcon = this.findViewById(R.id.iv_time);
        this.timeLabel = this.findViewById(R.id.tv_time);
        this.eventTab = this.findViewById(R.id.ll_event_tab);
        this.eventRecordContainer = this.findViewById(R.id.cl_event_record);
        this.eventTabIcon = this.findViewById(R.id.iv_record);
        this.channelButton = this.findViewById(R.id.ll_channel);
        this.timeButton = this.findViewById(R.id.ll_time);
        this.eventTab.setOnClickListener(this);
        this.channelButton.setOnClickListener(this);
        this.timeButton.setOnClickListener(this);
        // The player gets tickSignal and the intent's channel info before any session is opened.
        this.playerPresenter = new PlayerComponent(this, this.tickSignal);
        this.playerPresenter.setChannelInfo(this.params, "from_intent");
        this.normalRecordController = new EventRecordComponent(this);
        this.eventRecordController = new NormalEventRecordComponent(this);
        // Created before the mode switch below because openPlayback with isVisible true calls
        // timelinePresenter.setDateAndTime.
        this.timelinePresenter = new TimeSelectComponent(this);
        this.livePlayerContainer = this.findViewById(R.id.cl_live_player);
        this.packageRecordContainer = this.findViewById(R.id.sv_package);
        // The two record modes start on tab 20 and load their record data; any other code, unknown
        // ones included, opens an empty live session and starts on tab 10.
        if (this.playMode == PlayMode.PACKAGE_RECORD_MODE.getCode()) {
            this.setupTabs(20);
            this.normalRecordController.requestEventRecord(this.params);
        } else if (this.playMode == PlayMode.NORMAL_EVENT_RECORD_MODE.getCode()) {
            this.setupTabs(20);
            this.eventRecordController.bindEventInfo(this.params);
        } else {
            // openPlayback runs before setupTabs, so its updateTabUi call sees the default
            // tabState of 10.
            this.openPlayback(new PlaySession("", "", PlayType.LIVE), false, true, "init");
            this.setupTabs(10);
        }

        this.timelinePresenter.fixRecyclerWidths();

        // Created last, yet channel selection and onDestroy use it, so both rely on initViews
        // having finished.
        this.deviceInitController = new DeviceInitComponent(this);
    }

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.interceptNoArgs(this, 984).intercepted) {
            return;
        }
        super.beforeContentLoad();
    }

    /**
     * Shows the event tab only in the two record modes, gives the live tab its own click handler
     * and then selects defaultTab.
     */
    private void setupTabs(final int defaultTab) {
        if (EfixPatchProxy.interceptOneArg(defaultTab, this, 994).intercepted) {
            return;
        }
        final MonitorPlayerActivity cloudMonitorActivity = this;
        if (this.playMode != PlayMode.PACKAGE_RECORD_MODE.getCode() && this.playMode != PlayMode.NORMAL_EVENT_RECORD_MODE.getCode()) {
            this.eventTab.setVisibility(View.GONE);
        } else {
            this.eventTab.setVisibility(View.VISIBLE);
        }

        this.liveTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In normal play a live tap reopens live, restarting it if it is the same session,
                // only when canBackToLive is set; in a record mode it always shows tab 10 and
                // opens live only when leaving tab 20.
                if (cloudMonitorActivity.playMode != PlayMode.PACKAGE_RECORD_MODE.getCode() && cloudMonitorActivity.playMode != PlayMode.NORMAL_EVENT_RECORD_MODE.getCode()) {
                    if (cloudMonitorActivity.canBackToLive) {
                        MonitorPlayerActivity.this.openPlayback(new PlaySession("", "", PlayType.LIVE), true, true, "tabBackToLive");
                    }
                } else {
                    if (cloudMonitorActivity.tabState == 20) {
                        MonitorPlayerActivity.this.switchTab(10);
                        MonitorPlayerActivity.this.openPlayback(new PlaySession("", "", PlayType.LIVE), true, true, "switchToEventTab");
                    } else {
                        MonitorPlayerActivity.this.switchTab(10);
                    }
                }

            }
        });
        this.switchTab(defaultTab);
    }

    /**
     * Records the tab, toggles the three containers and the event icon, then refreshes the time
     * button; values other than 10 and 20 change only tabState and the icon.
     */
    private void switchTab(int tabId) {
        if (EfixPatchProxy.interceptOneArg(tabId, this, 999).intercepted) {
            return;
        }
        this.tabState = tabId;
        if (tabId == 10) {
            this.livePlayerContainer.setVisibility(View.VISIBLE);
            this.packageRecordContainer.setVisibility(View.GONE);
            this.eventRecordContainer.setVisibility(View.GONE);
        } else if (tabId == 20) {
            // INVISIBLE rather than GONE keeps the live player's layout space while a record view
            // is shown.
            this.livePlayerContainer.setVisibility(View.INVISIBLE);
            // In normal play mode, tab 20 hides the player but shows neither record container.
            if (this.playMode == PlayMode.PACKAGE_RECORD_MODE.getCode()) {
                this.packageRecordContainer.setVisibility(View.VISIBLE);
                this.eventRecordContainer.setVisibility(View.GONE);
            } else if (this.playMode == PlayMode.NORMAL_EVENT_RECORD_MODE.getCode()) {
                this.packageRecordContainer.setVisibility(View.GONE);
                this.eventRecordContainer.setVisibility(View.VISIBLE);
            }
        }

        if (this.tabState == 20) {
            this.eventTabIcon.setImageResource(R.drawable.ic_event_record_tab_on);
        } else {
            this.eventTabIcon.setImageResource(R.drawable.ic_event_record_tab_off);
        }

        this.updateTabUi();
    }

    private void updateTabUi() {
        if (EfixPatchProxy.interceptNoArgs(this, 1003).intercepted) {
            return;
        }

        // Example: a playback on tab 10 shows the back-to-play icon; in a record mode on tab 20
        // the choose-time icon shows instead. Both branches clear the time label.
        if (this.canBackToLive && this.tabState != 20) {
            this.timeButtonIcon.setImageResource(R.drawable.ic_back_to_play);
            NullSafeOps.safeSetText(this.timeLabel, "");
        } else {
            this.timeButtonIcon.setImageResource(R.drawable.ic_choose_time);
            NullSafeOps.safeSetText(this.timeLabel, "");
        }

    }

    /**
     * Requests the channel list and, when it arrives, shows a ChannelListDialog; choosing a
     * channel updates both the player and the device-init component.
     */
    private void showChannelList() {
        if (EfixPatchProxy.interceptNoArgs(this, 1005).intercepted) {
            return;
        }
        PLog.i("SPlay.CloudMonitorActivity", "showChannelListDialog");
        ChannelListPresenter channelListPresenter = new ChannelListPresenter(new ChannelListPresenter.ChannelListCallback() {
            @Override
            public void onChannelsLoaded(ChannelListEntity channelListEntity) {
                // The list can arrive after the screen is closing, so no dialog is shown then.
                if (MonitorPlayerActivity.this.isFinishing() || MonitorPlayerActivity.this.isDestroyed()) {
                    PLog.e("SPlay.CloudMonitorActivity", "activity died");
                    return;
                }
                // A null result is only logged and no dialog opens.
                if (channelListEntity == null) {
                    PLog.e("SPlay.CloudMonitorActivity", "channelListEntity is null");
                    return;
                }

                ChannelListDialog dialog = new ChannelListDialog();
                dialog.setData(channelListEntity.result, new ChannelListAdapter.OnChannelSelectedListener() {
                    @Override
                    public void onChannelSelected(ChannelListEntity.ChannelInfo channelInfo) {
                        playerPresenter.setChannelInfo(channelInfo, "channel_select");
                        deviceInitController.onDeviceChanged(channelInfo);
                    }
                });
                dialog.show(MonitorPlayerActivity.this.getSupportFragmentManager(), "ChannelListDialog");
            }
        });
        channelListPresenter.requestChannelList(this);
    }

    private void showTimePicker() {
        if (EfixPatchProxy.interceptNoArgs(this, 1009).intercepted) {
            return;
        }
        final long realLocalTimeV2 = TimeStamp.getRealLocalTimeV2();
        // The picker allows the last 90 days up to the current time and opens on the current time.
        long realLocalTimeBefore90Days = CalendarUtil.minusDays(realLocalTimeV2, 90);
        PLog.i("SPlay.CloudMonitorActivity", "showTimePicker: " + realLocalTimeV2 + ", realLocalTimeBefore90Days: " + realLocalTimeBefore90Days);
        SingleTimePickerDialog timePicker = new SingleTimePickerDialog(this, realLocalTimeBefore90Days, realLocalTimeV2,
                new SingleTimePickerDialog.TimeSelectListener() {
                    @Override
                    public void onTimeSelected(long time) {
                        PLog.i("SPlay.CloudMonitorActivity", "callback NBMultiScanDatePick time: " + time);
                        Date date = new Date(time);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String dateString = simpleDateFormat.format(date);
                        // The chosen time is formatted as yyyy-MM-dd HH:mm:ss, the pattern
                        // openPlayback parses back, and the Date goes along; shouldRestartIfSame
                        // is false and the timeline is updated.
                        openPlayback(new PlaySession(dateString, "", PlayType.PLAY_BACK, date), false, true, "timePicker");
                    }
                });
        timePicker.show(realLocalTimeV2);
    }

    /**
     * Runs a 24-hour timer (86400000 ms) ticking every 1000 ms; onFinish starts it again, so ticks
     * go on until stopTicker cancels it.
     */
    private void startTicker() {
        if (EfixPatchProxy.interceptNoArgs(this, 1034).intercepted) {
            return;
        }
        // An existing timer is reused; start() on it restarts the countdown from its full length.
        if (this.playbackTimer == null) {
            this.playbackTimer = new CountDownTimer(86400000L, 1000L) {
                @Override
                public void onFinish() {
                    // stopTicker clears the field, so a cancelled timer is not started again here.
                    if (MonitorPlayerActivity.this.playbackTimer != null) {
                        MonitorPlayerActivity.this.playbackTimer.start();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // postValue is used, so the value reaches observers on the main thread
                    // whatever thread calls it.
                    MonitorPlayerActivity.this.tickSignal.postValue(1);
                }
            };
        }
        this.playbackTimer.start();
    }

    private void stopTicker() {
        if (EfixPatchProxy.interceptNoArgs(this, 1035).intercepted) {
            return;
        }
        if (this.playbackTimer != null) {
            this.playbackTimer.cancel();
            // Clearing the field lets a later startTicker build a fresh timer.
            this.playbackTimer = null;
        }
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    @Override
    public void handleIntent(Intent intent) {
        if (EfixPatchProxy.interceptOneArg(intent, this, 981).intercepted) {
            return;
        }
        super.handleIntent(intent);
        // The "params" extra holds a JSON object whose own "params" string is the ChannelPlayInfo
        // JSON, so two parses are needed.
        if (intent != null && intent.getExtras() != null) {
            String paramsStr = intent.getExtras().getString("params");
            PLog.i("SPlay.CloudMonitorActivity", "paramsStr: %s", paramsStr);

            if (!TextUtils.isEmpty(paramsStr)) {
                try {
                    JSONObject obj = new JSONObject(paramsStr);
                    String extras = obj.getString("params");
                    this.params = JSONFormatUtils.fromJson(extras, ChannelPlayInfo.class);
                } catch (Throwable e) {
                    PLog.e("SPlay.CloudMonitorActivity", Log.getStackTraceString(e));
                }
            }

            // playMode changes only when params is non-null; otherwise the normal play mode stays.
            if (this.params != null) {
                this.playMode = this.params.monitorPlayMode;
            }

        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_cloud_monitor;
    }

    @Override
    public void openPlayback(PlaySession playSession, boolean shouldRestartIfSame, boolean isVisible, String from) {
        if (EfixPatchProxy.interceptFourArgs(playSession, shouldRestartIfSame ? (byte) 1 : (byte) 0,
                isVisible ? (byte) 1 : (byte) 0, from, this, 1021).intercepted) {
            return;
        }
        // The timeline is set only when isVisible is true: PLAY_BACK uses startTime and
        // OP_PLAY_BACK uses operateTime, both in yyyy-MM-dd HH:mm:ss; a LIVE session or an empty
        // or unparsable string falls back to the current time.
        if (isVisible) {
            Date date = null;

            try {
                String dateStr = "";
                if (playSession.playType == PlayType.PLAY_BACK) {
                    dateStr = playSession.startTime;
                } else if (playSession.playType == PlayType.OP_PLAY_BACK) {
                    dateStr = playSession.operateTime;
                }

                if (!TextUtils.isEmpty(dateStr)) {
                    SimpleDateFormat normalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    date = normalFormat.parse(dateStr);
                }
            } catch (Exception e) {
                PLog.e("SPlay.CloudMonitorActivity", Log.getStackTraceString(e));
            }

            if (date == null) {
                date = new Date(TimeStamp.getRealLocalTimeV2());
            }

            this.timelinePresenter.setDateAndTime(date);
        }

        // Example: a LIVE session in normal play gives false; a PLAY_BACK session, or any session
        // in a record mode, gives true.
        this.canBackToLive = playSession.playType != PlayType.LIVE || this.playMode == PlayMode.PACKAGE_RECORD_MODE.getCode() || this.playMode == PlayMode.NORMAL_EVENT_RECORD_MODE.getCode();
        this.updateTabUi();
        PLog.i("SPlay.CloudMonitorActivity", "setCanBackToLive: " + this.canBackToLive);
        // The player gets the session last, after the timeline and the time button already reflect
        // it.
        this.playerPresenter.setPlayInfo(playSession, shouldRestartIfSame, from);
    }

    @Override
    public ChannelListEntity.ChannelInfo getChannel() {
        PatchResult patchResult = EfixPatchProxy.interceptNoArgs(this, 1022);
        if (patchResult.intercepted) {
            return (ChannelListEntity.ChannelInfo) patchResult.result;
        }
        // Returns the channel PlayerComponent currently holds, set from the intent and from
        // channel selection.
        return this.playerPresenter.getChannelInfo();
    }

    @Override
    public PlayQuality getPlayerState() {
        PatchResult patchResult = EfixPatchProxy.interceptNoArgs(this, 1020);
        if (patchResult.intercepted) {
            return (PlayQuality) patchResult.result;
        }
        return this.playerPresenter.getPlayQuality();
    }

    @Override
    public void onClick(View v) {
        if (EfixPatchProxy.interceptOneArg(v, this, 1018).intercepted) {
            return;
        }
        // Throttled clicks are ignored for every button handled here.
        if (!ClickThrottle.isThrottled()) {
            // The live tab id is excluded here because setupTabs gives that tab its own listener.
            if (v.getId() != R.id.ll_live_tab) {
                if (v.getId() == R.id.ll_event_tab) {
                    this.switchTab(20);
                } else if (v.getId() == R.id.ll_channel) {
                    this.showChannelList();
                } else if (v.getId() == R.id.ll_time) {
                    this.showTimePicker();
                } else if (v.getId() == R.id.iv_back) {
                    this.onBackPressed();
                }
            }

        }
    }

    @Override
    public void onResume() {
        if (EfixPatchProxy.interceptNoArgs(this, 985).intercepted) {
            return;
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (EfixPatchProxy.interceptNoArgs(this, 986).intercepted) {
            return;
        }
        super.onPause();
        // Playback is stopped on every pause, with false passed to playStop.
        this.playerPresenter.playStop(false, "onPause");
    }

    @Override
    public void onDestroy() {
        if (EfixPatchProxy.interceptNoArgs(this, 1016).intercepted) {
            return;
        }
        super.onDestroy();
        this.playerPresenter.playRelease();
        // Stopping the ticker here ends the self-restarting timer, which would otherwise keep
        // posting ticks after the screen is gone.
        this.stopTicker();
        this.deviceInitController.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PatchResult patchResult = EfixPatchProxy.interceptTwoArgs(keyCode, event, this, 1024);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        }
        // Back first pauses a playing video and consumes the key; only when nothing plays does it
        // leave through onBackPressed. Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.playerPresenter.isVideoPlaying()) {
                this.playerPresenter.pauseVideo();
            } else {
                this.onBackPressed();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
