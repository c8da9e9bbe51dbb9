/*
 * Runs the v1 play flow over HTTP form posts. requestPlay shows a loading mask and asks the
 * play-type endpoint for a stream id and token. On success it stamps the session and hands these
 * to looperQueryPlayUrl, which polls the query endpoint until a play URL comes back or the
 * attempts run out. Only then does it hide the mask and report through
 * PlayerCallback.onPlayResult. requestPlayingOrStop reports a stream id and token as playing or
 * stopped, and each failed step writes its error code and message into the optional PlaySession.
 */
package com.valdanor.station.personal.monitor.presenter.player;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.monitor.entity.PlaySession;
import com.valdanor.station.personal.monitor.entity.PlayStreamEntity;
import com.valdanor.station.personal.monitor.entity.StreamStatusEntity;
import com.valdanor.station.personal.monitor.presenter.PlayerCallback;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

/**
 * 播放器类型 v1 的播放请求处理
 * - 请求播放获取 streamId 与 token
 * - 获取播放地址
 * - 提交播放、停止播放状态同步
 */
public class PlayerTypeV1Presenter {

    /**
     * Hosts the loading mask and the toasts; mask calls are skipped when it is null.
     */
    private BaseStationActivity activity;

    public PlayerTypeV1Presenter(BaseStationActivity activity) {
        this.activity = activity;
    }

    /**
     * Ends one polling chain: it receives a non-empty URL and the stream status on success, or an
     * empty string and null on every failure.
     */
    interface QueryPlayUrlCallback {
        void onEndLooper(String playUrl, StreamStatusEntity.StreamStatus streamStatus);
    }

    /**
     * 轮询查询播放地址，最多请求 10 次，直到获取到播放地址
     */
    private void looperQueryPlayUrl(String streamId, String token, int count, QueryPlayUrlCallback callback, PlaySession playSession) {
        PLog.i("Play.PlayerTypeV1Presenter", "looperQueryPlayUrl, index: " + count);
        // count starts at 0 and grows by one for each empty URL, so at most ten queries run
        // (counts 0 to 9); the call with count 10 sends none and ends the chain with an empty URL.
        if (count >= 10) {
            ConsumerUtil.acceptIfNonNull(callback, (cb) -> cb.onEndLooper("", null));
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "stream_id", streamId);
        NullSafeOps.safeHashMapPut(params, "token", token);

        // Each outcome below either calls onEndLooper once or starts exactly one more query, so a
        // chain finishes with a single onEndLooper call.
        RequestUtil.postForm("/api/orion/vision/media/queryPlayUrl", "RequestQueryPlayUrl", params, new JsonCallback<StreamStatusEntity>() {
            @Override
            public void onFailure(int httpError, String errMsg) {
                super.onFailure(httpError, errMsg);
                // A network failure ends polling at once without a retry, and the HTTP error is
                // kept on the session.
                if (playSession != null) {
                    playSession.errorCode = httpError;
                    playSession.errorMsg = errMsg;
                }
                PLog.i("Play.PlayerTypeV1Presenter", "looperQueryPlayUrl response fail, errormsg: " + errMsg + ", index: " + count);
                ConsumerUtil.acceptIfNonNull(callback, (cb) -> cb.onEndLooper("", null));
            }

            @Override
            public void onSuccess(int responseCode, StreamStatusEntity object) {
                handleStreamStatus(responseCode, (StreamStatusEntity) object);
            }

            public void handleStreamStatus(int responseCode, StreamStatusEntity response) {
                super.onSuccess(responseCode, response);
                if (response == null) {
                    PLog.e("Play.PlayerTypeV1Presenter", "looperQueryPlayUrl response is null");
                    ConsumerUtil.acceptIfNonNull(callback, (cb) -> cb.onEndLooper("", null));
                    return;
                }
                // A body with success false ends polling and records the server's error; the
                // callback runs before the toast, so requestPlay hides the mask first.
                if (!response.success) {
                    if (playSession != null) {
                        playSession.errorCode = response.errorCode;
                        playSession.errorMsg = response.errorMsg;
                    }
                    PLog.w("Play.PlayerTypeV1Presenter", "looperQueryPlayUrl get fail, index: " + count);
                    ConsumerUtil.acceptIfNonNull(callback, (cb) -> cb.onEndLooper("", null));

                    if (!TextUtils.isEmpty(response.errorMsg)) {
                        ToastUtil.showWithContext(activity, response.errorMsg);
                    }
                    return;
                }

                if (response.result == null) {
                    PLog.e("Play.PlayerTypeV1Presenter", "looperQueryPlayUrl response.result is null, index: " + count);
                    ConsumerUtil.acceptIfNonNull(callback, (cb) -> cb.onEndLooper("", null));
                    return;
                }
                String playUrl = response.result.playUrl;
                // An empty URL means the stream is not ready yet; the next query is sent as soon
                // as this response arrives, with no delay between attempts.
                if (TextUtils.isEmpty(playUrl)) {
                    PLog.w("Play.PlayerTypeV1Presenter", "looperQueryPlayUrl get playUrl empty, index: " + count);
                    // Retry
                    PlayerTypeV1Presenter.this.looperQueryPlayUrl(streamId, token, count + 1, callback, playSession);
                } else {
                    PLog.i("Play.PlayerTypeV1Presenter", "looperQueryPlayUrl playUrl fetched: " + playUrl);
                    ConsumerUtil.acceptIfNonNull(callback,
                            (cb) -> cb.onEndLooper(playUrl, response.result)
                    );
                }
            }
        });
    }

    /**
     * Shows the mask with an empty message; it stays up through the whole polling chain, and each
     * exit path of requestPlay hides it.
     */
    private static void showLoading(BaseStationActivity activity) {
        activity.showMessageWithFlag("", true, ProgressStyle.BLACK.label);
    }

    /**
     * 请求播放
     */
    public void requestPlay(String deviceId, String channelId, String startTime, String operateTime, String requestId, PlayType playType, PlayerCallback callback, PlaySession playSession) {
        PLog.i("Play.PlayerTypeV1Presenter", "requestPlay");
        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "device_id", deviceId);
        NullSafeOps.safeHashMapPut(params, "channel_id", channelId);
        // An empty or null startTime or operateTime is left out of the form, so only device_id and
        // channel_id are always sent.
        if (!TextUtils.isEmpty(startTime)) {
            NullSafeOps.safeHashMapPut(params, "start_time", startTime);
        }
        if (!TextUtils.isEmpty(operateTime)) {
            NullSafeOps.safeHashMapPut(params, "operate_time", operateTime);
        }
        ConsumerUtil.acceptIfNonNull(activity, PlayerTypeV1Presenter::showLoading);

        // Posts to the play type's v1 path; the parsing, polling and mask handling below are the
        // same for every play type.
        RequestUtil.postForm(playType.getPath(), "requestPlay", params, new JsonCallback<PlayStreamEntity>() {
            @Override
            public void onFailure(int httpError, String errMsg) {
                super.onFailure(httpError, errMsg);
                if (playSession != null) {
                    playSession.errorCode = httpError;
                    playSession.errorMsg = errMsg;
                }
                // 取消 loading 状态显示
                ConsumerUtil.acceptIfNonNull(activity, BaseStationActivity::hideMask);
                // The callback gets false with no stream data and playUnChanged false, and the
                // error text is toasted only after the callback has run.
                ConsumerUtil.acceptIfNonNull(callback, (cb) -> cb.onPlayResult(false, null, null, false));

                if (!TextUtils.isEmpty(errMsg)) {
                    ToastUtil.showWithContext(activity, errMsg);
                }
            }

            @Override
            public void onSuccess(int responseCode, PlayStreamEntity object) {
                handlePlayStream(responseCode, (PlayStreamEntity) object);
            }

            public void handlePlayStream(int responseCode, PlayStreamEntity response) {
                super.onSuccess(responseCode, response);
                if (response == null) {
                    // 返回成功取消 loading 状态显示
                    ConsumerUtil.acceptIfNonNull(activity, BaseStationActivity::hideMask);
                    ConsumerUtil.acceptIfNonNull(callback, (cb) -> cb.onPlayResult(false, null, null, false));
                    return;
                }

                // Any server message is toasted, even on success, before the outcome is checked.
                if (!TextUtils.isEmpty(response.errorMsg)) {
                    ToastUtil.showWithContext(activity, response.errorMsg);
                }

                // A false success flag or a missing result ends the flow here; in this branch the
                // mask is hidden after the callback, unlike the null-body branch above.
                if (response.result == null || !response.success) {
                    ConsumerUtil.acceptIfNonNull(callback, (cb) -> cb.onPlayResult(false, null, null, false));
                    ConsumerUtil.acceptIfNonNull(activity, BaseStationActivity::hideMask);
                } else {
                    if (playSession != null) {
                        // Marks when the stream id arrived; PlaySession.buildMetrics turns this
                        // into get_query, measured from pressTime.
                        playSession.playRequestTime = TimeStamp.getRealLocalTimeV2();
                    }

                    // Polling starts at count 0 and shares the session, so a failed query records
                    // its own error there.
                    looperQueryPlayUrl(response.result.streamId, response.result.token, 0, new QueryPlayUrlCallback() {
                        @Override
                        public void onEndLooper(String playUrl, StreamStatusEntity.StreamStatus streamStatus) {
                            PLog.i("Play.PlayerTypeV1Presenter", "QueryPlayUrlListener onEndLooper");
                            ConsumerUtil.acceptIfNonNull(activity, BaseStationActivity::hideMask);
                            // Success needs a non-empty URL and a stream status; a failure still
                            // passes whatever status and stream info exist, with playUnChanged
                            // true in both cases.
                            if (TextUtils.isEmpty(playUrl) || streamStatus == null || response.result == null) {
                                ConsumerUtil.acceptIfNonNull(callback,
                                        (cb) -> cb.onPlayResult(false, streamStatus, response.result, true));

                                return;
                            }

                            ConsumerUtil.acceptIfNonNull(callback,
                                    (cb) -> cb.onPlayResult(true, streamStatus, response.result, true));
                        }
                    }, playSession);
                }

                // This runs after the branch above, so when success is false the error fields are
                // set after onPlayResult has already been called.
                if (!response.success && playSession != null) {
                    playSession.errorCode = response.errorCode;
                    playSession.errorMsg = response.errorMsg;
                }
            }
        });
    }

    /**
     * 请求直播 or 停止
     */
    public void requestPlayingOrStop(String streamId, String token, boolean isStopOp, ValueConsumer<Boolean> callback) {
        // isStopOp picks the endpoint: true posts to playStop, false posts to playing, and both
        // send the same stream_id and token fields.
        PLog.i("Play.PlayerTypeV1Presenter", "requestPlayingOrStop, playingOrStop: " + isStopOp);

        HashMap<String, String> params = new HashMap<>();
        NullSafeOps.safeHashMapPut(params, "stream_id", streamId);
        NullSafeOps.safeHashMapPut(params, "token", token);

        RequestUtil.postForm(
                isStopOp ? "/api/orion/vision/media/playStop" : "/api/orion/vision/media/playing",
                "requestPlayingOrStop", params, new JsonCallback<StationBaseHttpEntity>() {
                    @Override
                    public void onFailure(int httpError, String errMsg) {
                        super.onFailure(httpError, errMsg);
                        ConsumerUtil.acceptIfNonNull(callback, (c) -> c.accept(false));
                    }

                    @Override
                    public void onSuccess(int responseCode, StationBaseHttpEntity object) {
                        handleEntity(responseCode, (StationBaseHttpEntity) object);
                    }

                    public void handleEntity(int responseCode, StationBaseHttpEntity response) {
                        super.onSuccess(responseCode, response);
                        // The consumer gets false on a network failure or a null body, otherwise
                        // the server's success flag; no mask or toast is involved.
                        if (response == null) {
                            PLog.i("Play.PlayerTypeV1Presenter", "response is null");
                            ConsumerUtil.acceptIfNonNull(callback, (c) -> c.accept(false));
                            return;
                        }

                        ConsumerUtil.acceptIfNonNull(callback, (c) -> c.accept(response.success));
                    }
                });
    }

}
