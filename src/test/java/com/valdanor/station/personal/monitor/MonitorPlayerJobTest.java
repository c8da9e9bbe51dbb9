package com.valdanor.station.personal.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.media.tronplayer.TronPlayerCoreStandIn;
import com.valdanor.pdd_av_foundation.playcontrol.controller.OutterPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayControl;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayScenes;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayEventListener;
import com.valdanor.station.personal.monitor.entity.PlaySession;
import com.valdanor.station.personal.monitor.entity.PlayStreamEntity;
import com.valdanor.station.personal.monitor.entity.StreamStatusEntity;
import com.valdanor.station.personal.monitor.entity.PlayUrlEntity;
import com.valdanor.station.personal.monitor.play.PlayQuality;
import com.valdanor.station.personal.monitor.play.PlayerPresenter;
import com.valdanor.station.personal.monitor.player.BaseVideoView;
import com.valdanor.station.personal.monitor.presenter.PlayerCallback;
import com.valdanor.station.personal.monitor.presenter.player.PlayType;
import com.valdanor.station.personal.monitor.presenter.player.PlayerTypeV1Presenter;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The monitor player as its route opens it (monitor_player, the channel in "params"): the live stream of the
 * device's channel, as the backend stand-in gives its address, plays on the player core and can be paused and
 * resumed; a channel without a stream is told; a parcel's event records are listed. A "v1" channel's stream is
 * asked, kept alive and stopped in steps; a device that asks for it is initialised; a send order's event records
 * are listed; the record list's eye looks up the addressee.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TronPlayerCoreStandIn.class, instrumentedPackages = "com.media.tronplayer")
public class MonitorPlayerJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        channel("D100", "1", "门口", 30);
        channel("D100", "2", "仓库", 0);
        JsonObject device = new JsonObject();
        device.addProperty("device_id", "D100");
        device.addProperty("show_initial_button", false);
        device.addProperty("status", 2);
        server.table("monitor_devices").put("D100", device);
    }

    @After
    public void tearDown() {
        ServiceEnv.startupSwitch.putString("vita_base_url", "");
        ApiBackend.stop(server);
    }

    private void channel(String device, String id, String name, int streamSeconds) {
        JsonObject c = new JsonObject();
        c.addProperty("device_id", device);
        c.addProperty("channel_id", id);
        c.addProperty("channel_name", name);
        c.addProperty("channel_status", true);
        c.addProperty("play_type", "v2");
        if (streamSeconds > 0) {
            c.addProperty("stream_seconds", streamSeconds);
        }
        server.table("monitor_channels").put(device + "/" + id, c);
    }

    /**
     * The page builds its play controller only once the player core's library (the tronavx component) is on
     * the device, and the component check refuses what the stand-in serves (it can't sign with the publisher's
     * key); so the play runs here through the same play controller, set up as the page sets it up, in the
     * page's own player container: the page's request gives the channel's stream address, which the controller
     * prepares and plays on the player core; it pauses, resumes and reaches the stream's end; once the page
     * stops the stream its address no longer opens. The page's component check, from the open screen, reaches
     * the component service (the host setting points vita at the stand-in; the phone is on wifi).
     */
    @Test
    public void aChannelsStreamPlaysPausesAndResumes() throws Exception {
        ServiceEnv.startupSwitch.putString("vita_base_url", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MonitorPlayerActivity page = open("{\"device_id\":\"D100\",\"channel_id\":\"1\",\"channel_name\":\"门口\",\"play_type\":\"v2\"}");
        assertEquals("门口", ((TextView) page.findViewById(R.id.tv_player_title)).getText().toString());
        // the player component's check (made as the page is created) is answered by the component query, not
        // refused as the app being in the background; vita holds a fetch that follows another within a second
        // on its worker's clock, so the clock moves on while the test waits
        RuralStation.advanceUntil(() -> logged(PLAYER_COMPONENT_CHECKED) > 0);
        assertTrue(logged(PLAYER_COMPONENT_CHECKED) > 0);
        assertEquals(0, logged(PLAYER_COMPONENT_CHECKED + "FAIL, resultType:APP_BACKGROUND"));
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.startsWith("POST /api/app/v1/component/")));
        PlayerPresenter presenter = new PlayerPresenter(page);
        final PlayUrlEntity.PlayUrlInfo[] address = new PlayUrlEntity.PlayUrlInfo[1];
        presenter.requestPlay("D100", "1", "2026-12-01 09:00:00", "", PlayQuality.SMOOTH.getCode(), PlayType.PLAY_BACK,
                new PlayerCallback() {
                    @Override
                    public void onPlayUrlResult(boolean success, PlayUrlEntity.PlayUrlInfo info) {
                        address[0] = info;
                    }
                }, new PlaySession("2026-12-01 09:00:00", "", PlayType.PLAY_BACK));
        ApiBackend.await(() -> address[0] != null, 20000);
        assertEquals(30, address[0].duration);

        final List<Integer> events = new CopyOnWriteArrayList<>();
        final List<Integer> errors = new CopyOnWriteArrayList<>();
        PlayControl controller = controllerIn(page, events, errors);
        controller.preparePlayModel(playInfo(address[0].playUrl));
        ApiBackend.await(() -> events.contains(IPlayEventListener.EVENT_ON_PREPARED), 20000);
        assertTrue(events.contains(IPlayEventListener.EVENT_ON_PREPARED));
        controller.start();
        ApiBackend.await(() -> logged(CORE_STARTED) == 1, 20000);
        assertEquals(1, logged(CORE_STARTED));

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        controller.pause();
        ApiBackend.await(() -> logged(CORE_PAUSED) == 1, 20000);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        controller.start();
        ApiBackend.await(() -> logged(CORE_STARTED) == 2, 20000);
        ShadowLooper.idleMainLooper();
        // paused at 10 s: 20 s of the stream are left
        assertTrue(events.contains(IPlayEventListener.EVENT_ON_PAUSE));
        assertFalse(events.contains(IPlayEventListener.EVENT_ON_PLAY_COMPLETE));
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertFalse(events.contains(IPlayEventListener.EVENT_ON_PLAY_COMPLETE));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ApiBackend.await(() -> events.contains(IPlayEventListener.EVENT_ON_PLAY_COMPLETE), 20000);
        assertEquals(1, events.stream().filter(e -> e == IPlayEventListener.EVENT_ON_PLAY_COMPLETE).count());
        assertEquals(Collections.emptyList(), errors);
        controller.release();

        final Boolean[] stopped = new Boolean[1];
        presenter.requestStop("D100", "1", address[0].urlId, result -> stopped[0] = result);
        ApiBackend.await(() -> stopped[0] != null, 20000);
        assertEquals(Boolean.TRUE, stopped[0]);
        events.clear();
        PlayControl again = controllerIn(page, events, errors);
        again.preparePlayModel(playInfo(address[0].playUrl));
        again.start();
        ApiBackend.await(() -> !errors.isEmpty(), 20000);
        assertFalse(errors.isEmpty());
        assertFalse(events.contains(IPlayEventListener.EVENT_ON_PREPARED));
    }

    private static final String CORE_STARTED = "start async result is: 0";
    private static final String PLAYER_COMPONENT_CHECKED = "componentId:com.valdanor.pinduoduo.v64libtronavx, result:";
    private static final String CORE_PAUSED = "pause async result is: 0";

    /** The play controller as the page's player component builds it, in the page's player container. */
    private static PlayControl controllerIn(MonitorPlayerActivity page, List<Integer> events, List<Integer> errors) {
        PlayControl controller = new OutterPlayController(page.getApplication());
        controller.setBusinessInfo(PlayScenes.BizScene.LOGISTICS_MONITOR.bizName, PlayScenes.PageScene.DEFAULT_NONE.sceneName);
        controller.attachContainer(((BaseVideoView) page.findViewById(R.id.bvv_bvv_id)).getPlayerContainer());
        controller.addEventListener((code, extra) -> events.add(code));
        controller.addErrorListener((code, extra) -> errors.add(code));
        return controller;
    }

    /** The play model as the page's player component builds it for an address. */
    private static PlayInfo playInfo(String url) {
        return new PlayInfo.Builder().setSelectType(0).setTraceId(url).setUseHwH265(true).setUseSwH265(true).build();
    }

    private static long logged(String text) {
        return ShadowLog.getLogs().stream().filter(item -> item.msg != null && item.msg.contains(text)).count();
    }

    @Test
    public void aChannelWithNoStreamIsTold() throws Exception {
        MonitorPlayerActivity page = open("{\"device_id\":\"D100\",\"channel_id\":\"2\",\"channel_name\":\"仓库\",\"play_type\":\"v2\"}");
        page.findViewById(R.id.iv_player_control).performClick();
        ApiBackend.await(() -> "该通道暂无视频".equals(toldText()), 20000);
        assertEquals("该通道暂无视频", toldText());
        assertEquals(0, streamsOpened());
    }

    @Test
    public void aParcelsEventRecordsAreListed() throws Exception {
        JsonObject parcel = new JsonObject();
        parcel.addProperty("package_id", "5001");
        parcel.addProperty("waybill_code", "YT9000001");
        parcel.addProperty("mobile", "13800001234");
        parcel.addProperty("customer_name", "Li Lei");
        server.table("packages").put("5001", parcel);
        event("5001", "入库", "2026-12-01 09:00:00");
        event("5001", "出库", "2026-12-01 18:30:00");

        MonitorPlayerActivity page = open("{\"device_id\":\"D100\",\"channel_id\":\"1\",\"play_type\":\"v2\","
                + "\"package_id\":\"5001\",\"monitor_play_mode\":" + PlayMode.PACKAGE_RECORD_MODE.getCode() + "}");
        RecyclerView list = page.findViewById(R.id.rv_list);
        ApiBackend.await(() -> list.getAdapter().getItemCount() == 2, 20000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("YT9000001", ((TextView) page.findViewById(R.id.tv_waybill_code_value)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.sv_package).getVisibility());
    }

    /**
     * The page's play button on a "v1" channel asks for its stream and then for the stream's address; the
     * player's heartbeat keeps the stream (the page's player sends it once the player core plays, so here
     * through the page's own request steps) until it is stopped, after which the heartbeat is refused.
     */
    @Test
    public void aV1ChannelsStreamIsAskedKeptAliveAndStopped() throws Exception {
        channel("D100", "3", "后门", 30);
        server.table("monitor_channels").get("D100/3").addProperty("play_type", "v1");
        MonitorPlayerActivity page = open("{\"device_id\":\"D100\",\"channel_id\":\"3\",\"channel_name\":\"后门\",\"play_type\":\"v1\"}");
        page.findViewById(R.id.iv_player_control).performClick();
        ApiBackend.await(() -> logged("onPlayV1DataReady: 3, fetchUrlSuccess: true") > 0, 20000);
        assertEquals(1, logged("onPlayV1DataReady: 3, fetchUrlSuccess: true"));

        PlayerTypeV1Presenter presenter = new PlayerTypeV1Presenter(page);
        final StreamStatusEntity.StreamStatus[] address = new StreamStatusEntity.StreamStatus[1];
        final PlayStreamEntity.PlayStreamInfo[] stream = new PlayStreamEntity.PlayStreamInfo[1];
        presenter.requestPlay("D100", "3", "", "", "", PlayType.LIVE, new PlayerCallback() {
            @Override
            public void onPlayResult(boolean success, StreamStatusEntity.StreamStatus status, PlayStreamEntity.PlayStreamInfo info, boolean unchanged) {
                address[0] = status;
                stream[0] = info;
            }
        }, new PlaySession("", "", PlayType.LIVE));
        ApiBackend.await(() -> stream[0] != null, 20000);
        assertTrue(address[0].playUrl, address[0].playUrl.startsWith(server.baseUrl() + "/api/orion/vision/stream/"));
        assertEquals(0, stream[0].duration);
        assertEquals(Boolean.TRUE, playingOrStop(presenter, stream[0], false));
        assertEquals(Boolean.TRUE, playingOrStop(presenter, stream[0], true));
        assertEquals(Boolean.FALSE, playingOrStop(presenter, stream[0], false));
    }

    private static Boolean playingOrStop(PlayerTypeV1Presenter presenter, PlayStreamEntity.PlayStreamInfo stream, boolean stop)
            throws InterruptedException {
        final Boolean[] answer = new Boolean[1];
        presenter.requestPlayingOrStop(stream.streamId, stream.token, stop, result -> answer[0] = result);
        ApiBackend.await(() -> answer[0] != null, 20000);
        return answer[0];
    }

    /**
     * A device that shows the initial button: confirming the page's dialog (its button counts down first)
     * starts the initialisation, which the page follows until the device is done.
     */
    @Test
    public void aDeviceIsInitialisedFromItsButton() throws Exception {
        channel("D200", "1", "收银台", 30);
        JsonObject device = new JsonObject();
        device.addProperty("device_id", "D200");
        device.addProperty("show_initial_button", true);
        device.addProperty("status", 0);
        device.addProperty("initial_success_text", "D200 初始化完成");
        server.table("monitor_devices").put("D200", device);
        MonitorPlayerActivity page = open("{\"device_id\":\"D200\",\"channel_id\":\"1\",\"play_type\":\"v2\"}");
        View button = page.findViewById(R.id.tv_initial);
        ApiBackend.await(() -> button.getVisibility() == View.VISIBLE, 20000);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("ConfirmMonitorDeviceInitialDialog");
        assertNotNull(dialog);
        View confirm = dialog.getView().findViewById(R.id.btn_confirm);
        StationHome.advanceUntil(confirm::isEnabled);
        Thread.sleep(1100);
        confirm.performClick();
        ApiBackend.await(() -> "设备D200开始初始化，请稍候".equals(toldText()), 20000);
        assertEquals("设备D200开始初始化，请稍候", toldText());
        // the app drops a toast that comes within 2 s (wall clock) of the last one; the page's next status
        // queries wait on the looper's clock, which stands still meanwhile
        Thread.sleep(2100);
        StationHome.advanceUntil(() -> "D200 初始化完成".equals(toldText()));
        assertEquals("D200 初始化完成", toldText());
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void aSendOrdersEventRecordsAreListed() throws Exception {
        JsonObject task = new JsonObject();
        task.addProperty("task_id", 301);
        task.addProperty("mail_order_sn", "MO7001");
        task.addProperty("express_waybill", "SF7000001");
        task.addProperty("phone", "13900005678");
        task.addProperty("sender_name", "Han Mei");
        task.addProperty("task_status_desc", "已揽收");
        server.table("send_tasks").put("301", task);
        JsonObject e = new JsonObject();
        e.addProperty("mail_order_sn", "MO7001");
        e.addProperty("desc", "揽收");
        e.addProperty("display", "揽收");
        e.addProperty("display_time", "2026-12-01 10:00:00");
        e.addProperty("has_playback", true);
        server.table("monitor_events").put("MO7001/1", e);

        MonitorPlayerActivity page = open("{\"device_id\":\"D100\",\"channel_id\":\"1\",\"play_type\":\"v2\","
                + "\"mail_order_sn\":\"MO7001\",\"monitor_play_mode\":" + PlayMode.PACKAGE_RECORD_MODE.getCode() + "}");
        RecyclerView list = page.findViewById(R.id.rv_list);
        ApiBackend.await(() -> list.getAdapter().getItemCount() == 1, 20000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("MO7001", ((TextView) page.findViewById(R.id.tv_pkg_id_value)).getText().toString());
        assertEquals("SF7000001", ((TextView) page.findViewById(R.id.tv_waybill_code_value)).getText().toString());
    }

    /** In a record mode the live tab turns from the records to the channel's live play, and a second tap keeps it. */
    @Test
    public void theLiveTabTurnsARecordPageToLivePlay() throws Exception {
        MonitorPlayerActivity page = open("{\"device_id\":\"D100\",\"channel_id\":\"1\",\"play_type\":\"v2\","
                + "\"package_id\":\"5003\",\"monitor_play_mode\":" + PlayMode.PACKAGE_RECORD_MODE.getCode() + "}");
        long before = logged("StartPlayRequest, channel: 1,");
        page.findViewById(R.id.ll_live_tab).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.cl_live_player).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.sv_package).getVisibility());
        assertEquals(before + 1, logged("StartPlayRequest, channel: 1,"));
        page.findViewById(R.id.ll_live_tab).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.cl_live_player).getVisibility());
    }

    /** The eye by the addressee, shown and hidden again, asks the parcel's addressee as the station now holds it. */
    @Test
    public void theRecordsEyeLooksUpTheAddressee() throws Exception {
        JsonObject parcel = new JsonObject();
        parcel.addProperty("package_id", "5002");
        parcel.addProperty("waybill_code", "YT9000002");
        parcel.addProperty("mobile", "13800002222");
        parcel.addProperty("customer_name", "Wang Fang");
        server.table("packages").put("5002", parcel);
        event("5002", "入库", "2026-12-01 09:00:00");
        MonitorPlayerActivity page = open("{\"device_id\":\"D100\",\"channel_id\":\"1\",\"play_type\":\"v2\","
                + "\"package_id\":\"5002\",\"monitor_play_mode\":" + PlayMode.PACKAGE_RECORD_MODE.getCode() + "}");
        TextView mobile = page.findViewById(R.id.tv_mobile_value);
        ApiBackend.await(() -> "13800002222".equals(mobile.getText().toString()), 20000);
        // the addressee's mobile changes at the station after the page has listed the records
        parcel.addProperty("mobile", "13800003333");

        View eye = page.findViewById(R.id.iv_mobile_toggle);
        eye.performClick();
        eye.performClick();
        ApiBackend.await(() -> "13800003333".equals(mobile.getText().toString()), 20000);
        assertEquals("13800003333", mobile.getText().toString());
        assertEquals("Wang Fang", ((TextView) page.findViewById(R.id.tv_customer_name_value)).getText().toString());
    }

    private void event(String packageId, String desc, String time) {
        JsonObject e = new JsonObject();
        e.addProperty("package_id", packageId);
        e.addProperty("desc", desc);
        e.addProperty("display", desc);
        e.addProperty("display_time", time);
        e.addProperty("has_playback", true);
        server.table("monitor_events").put(packageId + "/" + time, e);
    }

    /** Opens the page through its route with the channel as the caller hands it. */
    private static MonitorPlayerActivity open(String channelJson) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("params", new JSONObject().put("params", channelJson).toString());
        Router.build("monitor_player").with(args).go(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(MonitorPlayerActivity.class, intent).setup().get();
    }

    private static String toldText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    private int streamsOpened() {
        int n = 0;
        for (String r : server.requests()) {
            if (r.startsWith("GET /api/orion/vision/stream/")) {
                n++;
            }
        }
        return n;
    }
}
