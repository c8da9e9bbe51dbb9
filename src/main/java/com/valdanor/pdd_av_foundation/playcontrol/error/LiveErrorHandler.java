/*
 * Drives automatic recovery of a live stream after player errors. An error from handleError or
 * tryRetryOnError that passes shouldRetry starts a retry cycle. With no network, the state is
 * reset and a no-network event is sent. Otherwise a main-looper timeout message is armed for
 * maxEndTime and, while playing, a retry message is posted after the delay for the current
 * attempt. Each retry message prepares and restarts the controller's current play model. Success
 * codes in handleEvent end the cycle, and a timeout that arrives while errorPending still holds
 * emits event 1019.
 */
package com.valdanor.pdd_av_foundation.playcontrol.error;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.JSONFormatUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.MessageCenterShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NetworkUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ResultCallback;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.BasePlayerListener;
import com.valdanor.pdd_av_foundation.playcontrol.manager.RetryTracker;
import com.valdanor.pdd_av_foundation.playcontrol.core.PlayModelManager;
import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayControl;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.controller.handler.JsonRequestHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayerParameter;
import com.valdanor.pdd_av_fundation.pddplayer.constant.IParameter;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class LiveErrorHandler extends BasePlayerListener implements ResultCallback.CallbackToken, RetryTracker {
    private static final String TAG = "LiveErrorHandler";
    // 超过 maxEndTime 仍未恢复时发出
    private static final int MSG_INNER_HANDLER_ERROR = -99902;
    private static final int MSG_RETRY = -99903;
    /**
     * Identity hash of this instance as a string, which tells handlers apart in shared log output.
     */
    private String logTag = "" + NullSafeOps.safeObjectHashCode(this);
    /**
     * Held weakly so this listener does not keep the controller alive; every use reads it again
     * and skips the work once it has been collected.
     */
    private WeakReference<InnerPlayController> controllerRef;
    /**
     * Run after each successful restart in retryLive; may be null.
     */
    private Runnable retryCallback;
    /**
     * Set on each reported error and cleared by a success event; handleMessage ignores every
     * message while it is false, so late retries or timeouts after recovery do nothing.
     */
    private boolean errorPending = false;

    private long maxEndTime = 90000L;
    private List<Long> retryTimeGap = new ArrayList<>();
    /**
     * Counts restarts since the last reset(), unlike retryCount, which resetRetryState zeroes at
     * the end of each cycle.
     */
    private int totalRetryCount = 0;
    /**
     * Index into retryTimeGap for the next attempt, equal to the number of restarts in the current
     * cycle.
     */
    private int retryCount = 0;
    /**
     * Start of the latest restart on the elapsed-realtime clock, or 0 when no interval is being
     * timed.
     */
    private long retryStartTime;
    private long retryDuration;
    private boolean playing = false;
    private boolean needRetry = false;
    private boolean retryRefactorEnabled;

    public LiveErrorHandler(InnerPlayController controller, Runnable retryCallback) {
        controllerRef = new WeakReference<>(controller);
        this.retryCallback = retryCallback;
        // Read once; when true, handleError does nothing and tryRetryOnError is the only entry
        // point.
        retryRefactorEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_retry_refactor_0698", false);

        // Safe here because field initializers, including handler below, run before the
        // constructor body.
        loadRetryConfig();
    }

    /**
     * Messages are handled on the main thread, so retry and timeout handling never run
     * concurrently with each other.
     */
    private PddHandler handler = ThreadPool.getInstance().newHandler(ThreadBiz.AVSDK,
            Looper.getMainLooper(),
            new PddHandler.HandlerCallbackOverride() {
                @Override
                public void handleMessage(Message msg) {
                    if (errorPending) {
                        if (msg.what == MSG_RETRY) {
                            scheduleRetry();
                        } else if (msg.what == MSG_INNER_HANDLER_ERROR) {
                            notifyErrorEvent(1019, null);
                            // Drops the pending retry along with any other queued message, so the
                            // cycle stops after reporting the timeout.
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                }
            });

    /**
     * Forwards to the controller's submitPlayerEvent; the event is dropped if the controller is
     * gone.
     */
    private void notifyErrorEvent(int code, Bundle bundle) {
        PlayControl controller = controllerRef != null ? controllerRef.get() : null;
        if (controller instanceof InnerPlayController) {
            ((InnerPlayController) controller).submitPlayerEvent(code, bundle);
        }
    }

    /**
     * Forwards to submitErrorEvent; the -88011 and -88012 codes from onErrorEvent take this route.
     */
    private void notifyRetryEvent(int code, Bundle bundle) {
        PlayControl controller = controllerRef != null ? controllerRef.get() : null;
        if (controller instanceof InnerPlayController) {
            ((InnerPlayController) controller).submitErrorEvent(code, bundle);
        }
    }

    private void handleErrorEvent(int ipcErrorEvent, Bundle args) {
        PlayerLogger.i(TAG, logTag, "innerHandleErrorEvent: " + ipcErrorEvent + " " + args);
        onErrorEvent(args, ipcErrorEvent);
    }

    private void onErrorEvent(Bundle args, int origError) {
        // With no network, no retry is scheduled and counters are cleared, so a later error starts
        // again from the first delay.
        if (!NetworkUtilsShell.getInstance().isNetworkAvailable(AVCommonShell.getInstance().getContext())) {
            PlayerLogger.i(TAG, logTag, "onErrorEvent no net");
            resetRetryState();
            notifyRetryEvent(-88011, args);
        } else {
            PlayerLogger.i(TAG, logTag, "startRetry: " + origError);
            this.startRetry();
            // startRetry leaves retryCount unchanged, so -88012 goes out only while no restart has
            // happened yet in this cycle.
            if (retryCount == 0) {
                notifyRetryEvent(-88012, args);
            }
        }
    }

    @Override
    public void onRetryComplete() {
        resetRetryState();
    }

    private void resetRetryState() {
        PlayerLogger.i(TAG, logTag, "backToRetryInit ");
        // Removes both the timeout and the retry messages, so the next cycle re-arms the full
        // maxEndTime; errorPending, the totals and retryDuration are left as they are.
        handler.removeCallbacksAndMessages(null);
        retryCount = 0;
        needRetry = false;
        retryStartTime = 0;
    }

    private void scheduleRetry() {
        this.runIfPlayerReady(new Runnable() {
            @Override
            public void run() {
                retryLive();
            }
        });
    }

    /**
     * Runs the task directly only when the controller has no handler under key 3; when one exists,
     * that handler gets a request and the task is not run here. Nothing runs once the controller
     * is gone.
     */
    private void runIfPlayerReady(Runnable realRunnable) {
        PlayControl controller = controllerRef != null ? controllerRef.get() : null;
        if (controller instanceof InnerPlayController) {
            JsonRequestHandler getPlayModelHandler = (JsonRequestHandler) NullSafeOps.safeMapGet(((InnerPlayController) controller).getPlayerHandlers(),
                    3);
            if (getPlayModelHandler != null) {
                getPlayModelHandler.handle(null, new JsonRequestHandler.ResponseCallback() {
                });
            } else {
                realRunnable.run();
            }
        }
    }

    private void retryLive() {
        // Restarts only while a playing event has been seen since the last stop event.
        if (!playing) {
            PlayerLogger.i(TAG, "", "not playing");
            return;
        }
        try {
            InnerPlayController controller = controllerRef != null ? controllerRef.get() : null;
            if (controller != null) {
                Object playModel = controller.getProperty(1017).getObject("obj_get_play_model");
                // The play model must still be in the shared store; otherwise the attempt is
                // skipped and not counted.
                if (playModel instanceof PlayInfo && PlayModelManager.getInstance().getStore().find((PlayInfo) playModel) != null) {
                    PlayerLogger.i(TAG, logTag, "retryLive");
                    controller.prepare((PlayInfo) playModel);
                    controller.startOrDefer();
                    IParameter params = new PlayerParameter()
                            .setBoolean("bool_retry_play", true);
                    controller.invokeParams(1052, params);
                    // Counting after the restart makes the next startRetry pick the following
                    // delay, for example 4000 ms after the first 2000 ms attempt with the
                    // defaults.
                    retryCount += 1;
                    totalRetryCount += 1;

                    // Opens an interval that pauseTimer later adds to retryDuration.
                    retryStartTime = SystemClock.elapsedRealtime();

                    if (retryCallback != null) {
                        retryCallback.run();
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure in the restart is logged and swallowed, so it never reaches the message
            // loop.
            PlayerLogger.e(TAG, logTag, "retry error " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void reset() {
        // Clears counters and time totals only; pending messages, needRetry and errorPending keep
        // their values.
        retryCount = 0;
        totalRetryCount = 0;
        retryStartTime = 0;
        retryDuration = 0;
    }

    @Override
    public void handleEvent(final int code, Bundle args) {
        super.handleEvent(code, args);

        // -99015 both ends an error cycle and marks playback as running.
        boolean playSucc = code == -99018 ||
                code == -99015 ||
                code == -99010;
        if (errorPending && playSucc) {
            PlayerLogger.i(TAG, logTag, "onPlay succ, eventCode: " + code);
            errorPending = false;
            resetRetryState();
        }

        if (code == -99004 || code == -99015) {
            playing = true;
        } else if (code == -99007 || code == -99009 || code == -99005) {
            // These codes stop retries, because retryLive and startRetry check playing and return
            // early.
            playing = false;
            needRetry = false;
        }
    }

    @Override
    public void handleError(final int code, final Bundle args) {
        super.handleError(code, args);
        if (retryRefactorEnabled) {
            return;
        }
        // Marked pending even when shouldRetry refuses, so a later success event still resets the
        // state.
        errorPending = true;
        if (!shouldRetry(code, args)) {
            return;
        }

        this.runIfPlayerReady(new Runnable() {
            @Override
            public void run() {
                handleErrorEvent(code, args);
            }
        });
    }

    public void loadRetryConfig() {
        LiveErrorHandleConfig liveErrorHandleConfig = null;
        String path = AVCommonShell.getInstance().getPath(AVCommonShell.getInstance().getContext(), "raw/live_retry_config.json");
        String localConfig = TextUtils.isEmpty(path) ? null : IoUtils.readFileToString(new File(path));
        // An empty path leaves localConfig null, and the experiment lookup receives it as its
        // fallback; a non-empty experiment value replaces it.
        String expConfig = ExpConfigShell.getInstance().getExtraConfig(getRetryConfigKey(), localConfig);
        if (!TextUtils.isEmpty(expConfig)) {
            localConfig = expConfig;
        }
        try {
            // The settings must be a JSON string under live_retry_config; any exception or null
            // result falls back to a fresh LiveErrorHandleConfig with its defaults.
            JSONObject jsonObject = new JSONObject(localConfig);
            liveErrorHandleConfig = JSONFormatUtilsShell.getInstance().fromJson(jsonObject.optString("live_retry_config"), LiveErrorHandleConfig.class);
        } catch (Exception e) {
            PlayerLogger.e(TAG, logTag, Log.getStackTraceString(e));
            e.printStackTrace();
        }

        if (liveErrorHandleConfig == null) {
            liveErrorHandleConfig = new LiveErrorHandleConfig();
        }
        maxEndTime = UnboxGuard.unboxLong(liveErrorHandleConfig.getMaxEndTime());
        // Calling the getter fills in the five default delays when the JSON had none.
        retryTimeGap = liveErrorHandleConfig.getRetryTimeGap();
        PlayerLogger.i(TAG, logTag, "live end time: " + maxEndTime + " retry times: " + retryTimeGap);
    }

    public boolean tryRetryOnError(final int code, final Bundle args) {
        // Returns true as soon as shouldRetry passes; runIfPlayerReady and startRetry may still
        // defer or skip the retry, so the needRetry value logged below can lag.
        errorPending = true;
        if (!shouldRetry(code, args)) {
            return false;
        }

        this.runIfPlayerReady(new Runnable() {
            @Override
            public void run() {
                handleErrorEvent(code, args);
            }
        });
        PlayerLogger.i(TAG, logTag, "need retry: " + needRetry);
        return true;
    }

    @Override
    public void onDetach ()
    {
        super.onDetach();
        PlayerLogger.i(TAG, logTag, "onReceiverUnBind errorHandler");
        resetRetryState();
        MessageCenterShell.getInstance().unregister(this);
    }

    @Override
    public void onAttach ()
    {
        super.onAttach();
        PlayerLogger.i(TAG, logTag, "onReceiverBind errorHandler");
        // Subscribes this instance to network and foreground/background notifications; onDetach
        // cancels pending work and unregisters it.
        MessageCenterShell.getInstance().register(this, Arrays.asList(
                "network_status_change",
                "app_go_to_back",
                "app_go_to_front"
        ));
    }

    public boolean shouldRetry(final int code, final Bundle args) {
        // A zero code or null args always allows a retry and skips the controller checks below.
        if (code != 0 && args != null) {
            int isoCode = args.getInt("extra_code");
            // 出现这两个错误码时，尝试刷新 url
            if (
                    code == -88009 &&
                            (-875574520 == isoCode || -858797304 == isoCode)
            ) {
                InnerPlayController controller = controllerRef != null ? controllerRef.get() : null;
                // For those codes, a retry goes ahead only while the controller is still
                // preparing; with no controller this check is passed over.
                if (controller != null) {
                    if (!controller.isPreparing()) {
                        PlayerLogger.i(TAG, logTag, "no refresh when" + isoCode);
                        return false;
                    } else {
                        PlayerLogger.i(TAG, logTag, "refresh url when" + isoCode);
                    }
                }
            }

            InnerPlayController controller = controllerRef != null ? controllerRef.get() : null;
            // The controller can refuse any retry; a missing controller does not.
            if (controller != null && !controller.isRetryAllowed()) {
                return false;
            }
        }
        return true;
    }

    protected String getRetryConfigKey() {
        return "live.live_retry_config";
    }

    public void startRetry() {
        // Armed once per cycle, so repeated errors do not push the deadline back; with the
        // defaults it fires 90000 ms after the first error unless the cycle is reset first.
        if (!handler.hasMessages(MSG_INNER_HANDLER_ERROR)) {
            handler.sendEmptyMessageDelayed(TAG + "#msg", MSG_INNER_HANDLER_ERROR, maxEndTime);
        }
        if (!playing) {
            PlayerLogger.i(TAG, "", "startRetry not playing");
            return;
        }
        // With the five default delays, attempts 0 through 4 are posted after 2000, 4000, 8000,
        // 8000 and 8000 ms; at retryCount 5 nothing is posted and only the timeout remains.
        if (NullSafeOps.safeListSize(retryTimeGap) > retryCount) {
            PlayerLogger.i(TAG, logTag, "send retry (index is " + retryCount);
            handler.sendEmptyMessageDelayed(TAG + "#msg", MSG_RETRY, UnboxGuard.unboxLong(NullSafeOps.safeListGet(retryTimeGap, retryCount)));
            needRetry = true;
        } else {
            PlayerLogger.i(TAG, logTag, "retry exceeds the limit, has retry " + retryCount + " the limit is " + NullSafeOps.safeListSize(retryTimeGap));
            needRetry = false;
        }
    }

    public void cancelRetry() {
        resetRetryState();
    }

    public boolean isNeedRetry() {
        return needRetry;
    }

    @Override
    public int getRetryCount() {
        // Returns the total across cycles, not the per-cycle retryCount.
        return totalRetryCount;
    }

    @Override
    public void pauseTimer() {
        // Adds the time since the last restart once, then zeroes the start so a second call adds
        // nothing; for example, a restart at 10000 ms and a pause at 13500 ms add 3500 ms.
        if (retryStartTime != 0) {
            retryDuration += (SystemClock.elapsedRealtime() - retryStartTime);
            retryStartTime = 0;
        }
    }

    @Override
    public long getTotalTime() {
        return retryDuration;
    }
}
