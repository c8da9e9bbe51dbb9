/*
 * Process-wide poller that asks the server for popups on a timer and plays the first popup's audio
 * for the first visible registered host. Fragments and the screen-off receiver call registerHost
 * and startPolling when shown and unregisterHost when hidden. startPolling sets started and
 * polling and sends one request; each finished request, and each skip for no login or no visible
 * host, posts pollTask again after intervalMillis, which server responses can change. The chain
 * stops when polling is cleared or the request-level switch returns early, and since started stays
 * set, startPolling does not start it again.
 */
package com.valdanor.station.base.poll_dialog;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.audio2.AudioPlayDelegate;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.network.RequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 轮询查询弹窗的代理类，统一处理轮询请求与语音播报
 */
public class PollUnifiedDialogDelegate {
    private static volatile PollUnifiedDialogDelegate instance;
    /**
     * Initial delay between requests: the AB string, default "600000" ms, parsed with a 10 minute
     * fallback, later replaced by server intervals that setPollInterval accepts.
     */
    private long intervalMillis = NumberUtils2.parseLongOrDefault(AbTest.getStringValue("ab_unified_dialog_interval_50900", "600000"), 10 * 60 * 1000L); // 轮询间隔默认10min

    /**
     * Order matters: the first visible host in this list receives the request and the audio.
     */
    private List<PollDialogHost> hostPages;  // 支持在多个页面进行轮询
    /**
     * Set by the first startPolling call that passes the kill switch; nothing in this class clears
     * it.
     */
    private boolean started;
    /**
     * Cleared by stopIntervalRequest; a request still in flight will post pollTask once more,
     * which then returns at the polling check.
     */
    private boolean polling;              // 控制是否进行轮询请求，

    private PollUnifiedDialogDelegate() {
        hostPages = new ArrayList<>();
        started = false;
        polling = false;
    }

    public static PollUnifiedDialogDelegate getInstance() {
        // Double-checked locking on the volatile field creates one shared instance.
        if (instance == null) {
            synchronized (PollUnifiedDialogDelegate.class) {
                if (instance == null) {
                    instance = new PollUnifiedDialogDelegate();
                }
            }
        }
        return instance;
    }

    /**
     * While the AB switch is on (default on), values under 3000 ms are dropped and the previous
     * interval kept; e.g. next_poll_interval 2 gives 2000 ms and is ignored, 300 gives 300000 ms
     * and is used.
     */
    private void setPollInterval(long interval) {
        boolean isOpenProInterval = AbTest.isTrue("ab_pro_interval_time_50900", true);
        if (isOpenProInterval && interval < 3000L) {
            PLog.e("PollUnifiedDialogDelegate", "warning, interval bad params");
            return;
        }
        this.intervalMillis = interval;
    }

    /**
     * 开始长轮询请求
     */
    private void startIntervalRequest() {
        PLog.i("PollUnifiedDialogDelegate", "startIntervalRequestDialog");
        // Prevents a second chain: another call while polling would send a duplicate request.
        if (polling) {
            PLog.e("PollUnifiedDialogDelegate", "error call this method, already in polling request");
            return;
        }

        polling = true;
        this.requestUnifiedDialog();
    }

    private void stopIntervalRequest() {
        polling = false;
        ThreadPool.getInstance().removeUiTask(pollTask);
        PLog.i("PollUnifiedDialogDelegate", "stopIntervalRequestDialog");
    }

    public void startPolling() {
        // 开关，命中时停止轮询
        boolean isOpenPoolConfig = AbTest.isTrue("ab_pro_poll_req_50900", false);
        // When this switch is on, polling stops even if hosts are still registered.
        if (isOpenPoolConfig) {
            PLog.w("PollUnifiedDialogDelegate", "requestDialog abort, interrupt request requestUnifiedDialog");
            stopIntervalRequest();
            return;
        }
        // Hosts shown later reuse the running chain instead of starting another.
        if (started) {
            return;
        }
        started = true;
        startIntervalRequest();
    }

    private void scheduleRequest(String from) {
        PLog.i("PollUnifiedDialogDelegate", "requestDialogWithInterval scene: %s, mIntervalTime: %d", from, intervalMillis);
        // Removing first keeps at most one pending pollTask; intervalMillis is read now, so an
        // interval updated by the last response applies to this wait.
        ThreadPool.getInstance().removeUiTask(pollTask);
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "", pollTask, intervalMillis);
    }

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {

            requestUnifiedDialog();
        }
    };


    /**
     * 请求统一弹窗接口
     */
    private void requestUnifiedDialog() {
        // 开关，命中时中断请求
        boolean isOpenProRequestConfig = AbTest.isTrue("ab_pro_request_dialog_50900", false);
        // Returns without posting pollTask, so the loop ends here.
        if (isOpenProRequestConfig) {
            PLog.w("PollUnifiedDialogDelegate", "requestDialog abort, interrupt request requestUnifiedDialog");
            return;
        }

        if (!polling) {
            PLog.w("PollUnifiedDialogDelegate", "pollingRequest flag is false, interrupt request requestUnifiedDialog");
            return;
        }

        // Logged-out users keep the timer alive but send nothing.
        if (!AppSession.getInstance().getUserInfo().isLogin()) {
            scheduleRequest("unLogin");
            return;
        }

        PollDialogHost curHostPage = null;
        // Scans in registration order and stops at the first non-null host whose isPageVisible is
        // true; later visible hosts are not used.
        for (int i = 0; i < NullSafeOps.safeListSize(hostPages); i++) {
            if (NullSafeOps.safeListGet(hostPages, i) != null && NullSafeOps.safeListGet(hostPages, i).isPageVisible()) {
                curHostPage = NullSafeOps.safeListGet(hostPages, i);
                PLog.i("PollUnifiedDialogDelegate", "hostPageList size: %d, curHostPage sn: %s", NullSafeOps.safeListSize(hostPages), curHostPage.getPageSn());
                break;
            }
        }

        if (curHostPage == null) {
            // No visible host still reschedules, so requests resume once a host becomes visible.
            scheduleRequest("unAvailablePage");
            return;
        }


        HashMap<String, Object> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "page_sn", curHostPage.getPageSn());

        // Final copy for the callbacks: audio and tracking use the host chosen at request time
        // even if it has since been hidden.
        PollDialogHost pageHost = curHostPage;
        RequestUtil.postJsonMap("/api/orion/ac/station/popup/query/v3", "", params, new JsonCallback<DialogListResponseV3>() {
            @Override
            public void onFailure(int statusCode, String reason) {
                // Failure keeps the current interval and schedules the next request.
                super.onFailure(statusCode, reason);
                onRequestEnd();
            }

            @Override
            public void onSuccess(int statusCode, DialogListResponseV3 object) {
                handleResponse(statusCode, object);
            }

            public void handleResponse(int statusCode, DialogListResponseV3 responseV3) {
                super.onSuccess(statusCode, responseV3);
                // Only a successful response with a result updates the interval or plays audio;
                // otherwise the next request uses the old interval.
                if (responseV3.success && responseV3.result != null) { // 调用成功
                    // 更新轮询间隔
                    setPollInterval(responseV3.result.nextPollInterval * 1000L);
                    PLog.i("PollUnifiedDialogDelegate", "update interval: %d", intervalMillis);

                    if (responseV3.result.popupList != null) {
                        playPopupAudio(responseV3.result.popupList, pageHost);
                    }
                }

                onRequestEnd();
            }

            private void onRequestEnd() {
                scheduleRequest("endCall");
            }
        });
    }

    private void playPopupAudio(List<DialogContentEntityV3> popupList, PollDialogHost pollDialogHost) {
        // Empty lists return; only the first entry is examined and later entries are ignored.
        if (NullSafeOps.safeListSize(popupList) == 0) {
            return;
        }

        DialogContentEntityV3 content = NullSafeOps.safeListGet(popupList, 0);
        if (null == content) {
            return;
        }
        PLog.i("PollUnifiedDialogDelegate", "popupId: %s, popupType=%d", content.popupKey, content.popupType);
        PLog.i("PollUnifiedDialogDelegate", "dialogContentEntity.customContent: %s", content.toString());

        // Only popup type 90 with a non-empty audio URL is played; other items are only logged.
        if (content.popupType == 90 && !TextUtils.isEmpty(content.audioUrl)) {
            AudioPlayDelegate audioPlayDelegate = new AudioPlayDelegate(new AudioPlayDelegate.PlayCallback() {
                @Override
                public void onSuccess() {
                    PLog.i("PollUnifiedDialogDelegate", "onPlaySuccess: %s", content.popupKey);

                    // Playback success is tracked with the host's page params and both popup keys,
                    // then reported to the server; failure is only logged.
                    HashMap<String, String> trackData = new HashMap<>();
                    NullSafeOps.safeMapPut(trackData, "popup_key", content.popupKey);
                    NullSafeOps.safeMapPut(trackData, "bus_popup_key", content.busPopupKey);
                    EventTracker.trackEvent("6830969",
                            pollDialogHost.getPageParams(), trackData, false);

                    handlePopupCallback(content.popupKey);
                }

                @Override
                public void onFailure() {
                    PLog.i("PollUnifiedDialogDelegate", "onPlayFail: %s", content.popupKey);
                }

                private void handlePopupCallback(String popupKey) {
                    HashMap<String, String> body = new HashMap<>();
                    NullSafeOps.safeHashMapPut(body, "popup_key", popupKey);
                    // The callback's result is used only by the base JsonCallback handling.
                    RequestUtil.postForm("/api/orion/ac/station/popup/callback/v2", "", body, new JsonCallback<StationBaseHttpEntity>() {
                        @Override
                        public void onFailure(int statusCode, String reason) {
                            super.onFailure(statusCode, reason);
                        }

                        @Override
                        public void onSuccess(int statusCode, StationBaseHttpEntity object) {
                            onCallbackSuccess(statusCode, object);
                        }

                        public void onCallbackSuccess(int statusCode, StationBaseHttpEntity response) {
                            super.onSuccess(statusCode, response);
                        }
                    });
                }
            }, "poll_unified_dialog", pollDialogHost.getPageSn());

            audioPlayDelegate.playAudioUrl(content.audioUrl);
        }
    }

    public void registerHost(PollDialogHost pollDialogHost) {
        // Duplicate registration is logged and ignored, so a host appears at most once.
        if (!hostPages.contains(pollDialogHost)) {
            hostPages.add(pollDialogHost);
        } else {
            PLog.e("PollUnifiedDialogDelegate", "registerHost but already contain: %s", pollDialogHost.getPageSn());
        }
        PLog.i("PollUnifiedDialogDelegate", "registerHost: %s, hostPageList size: %d", pollDialogHost.getPageSn(), NullSafeOps.safeListSize(hostPages));
    }

    public void unregisterHost(PollDialogHost pollDialogHost) {
        // AB 开关，宿主数量超过2时清空全部
        boolean isOpenPoolHostConfig = AbTest.isTrue("ab_pro_register_host_error_50900", true);
        // With the switch on (default on), more than 2 hosts clears the whole list before removal,
        // so the others must register again on their next show, and the remove below then returns
        // false.
        if (isOpenPoolHostConfig && NullSafeOps.safeListSize(hostPages) > 2) {
            hostPages.clear();
            PLog.e("PollUnifiedDialogDelegate", "hostPageList size over 2, clear all");
        }
        boolean result = hostPages.remove(pollDialogHost);
        PLog.i("PollUnifiedDialogDelegate", "unregisterHost: %s, success: %s", pollDialogHost.getPageSn(), result);
    }
}
