/*
 * Requests a play URL and stops a stream through form posts, and reports the outcomes through
 * callbacks. requestPlay shows a progress message, posts device, channel, optional times and
 * quality to the path the PlayType supplies, and hides the message on either reply path. It then
 * tells the PlayerCallback whether a URL result arrived, and on failure copies the error into the
 * PlaySession. requestStop posts device, channel and URL id and reports the server's success flag
 * as a Boolean.
 */
package com.valdanor.station.personal.monitor.play;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.monitor.entity.PlaySession;
import com.valdanor.station.personal.monitor.entity.PlayUrlEntity;
import com.valdanor.station.personal.monitor.presenter.PlayerCallback;
import com.valdanor.station.personal.monitor.presenter.player.PlayType;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;

public class PlayerPresenter {
	private BaseStationActivity activity;

	public PlayerPresenter(BaseStationActivity activity) {
		this.activity = activity;
	}

	/**
	 * Shows an empty-text progress message in the black style; the requestPlay handlers end it
	 * with hideMask.
	 */
	private static void showTitleBar(BaseStationActivity a) {
		a.showMessageWithFlag("", true, ProgressStyle.BLACK.label);
	}

	/**
	 * 请求播放视频
	 */
	public void requestPlay(String deviceId, String channelId, String startTime, String operateTime, String quality, PlayType type, PlayerCallback callback, PlaySession session) {
		PLog.i("Play.PlayerTypeV2Presenter", "requestPlay");

		HashMap<String, String> params = new HashMap<>();
		NullSafeOps.safeHashMapPut(params, "device_id", deviceId);
		NullSafeOps.safeHashMapPut(params, "channel_id", channelId);
		// Empty start or operate times are left out of the form rather than sent blank; device,
		// channel and quality are always put.
		if (!TextUtils.isEmpty(startTime)) {
			NullSafeOps.safeHashMapPut(params, "start_time", startTime);
		}
		if (!TextUtils.isEmpty(operateTime)) {
			NullSafeOps.safeHashMapPut(params, "operate_time", operateTime);
		}
		NullSafeOps.safeHashMapPut(params, "quality", quality);

		ConsumerUtil.acceptIfNonNull(activity, PlayerPresenter::showTitleBar);
		RequestUtil.postForm(type.getPathV2(), "requestPlay",
				params, new JsonCallback<PlayUrlEntity>() {

					public void handleResponse(int httpStatus, PlayUrlEntity data) {
						super.onSuccess(httpStatus, data);

						// The message is hidden first on every success reply, including null data,
						// and the failure path hides it too.
						ConsumerUtil.acceptIfNonNull(activity, BaseStationActivity::hideMask);

						if (data == null) {
							ConsumerUtil.acceptIfNonNull(callback, target -> target.onPlayUrlResult(false, null));
							return;
						}

						// errorMsg is toasted whenever it is non-empty, even alongside success.
						if (!TextUtils.isEmpty(data.errorMsg)) {
							ToastUtil.showWithContext(activity, data.errorMsg);
						}

						// The callback gets true only when data and result are both non-null and
						// success is set; every other case reports false with null.
						if (data.result == null) {
							ConsumerUtil.acceptIfNonNull(callback, target -> target.onPlayUrlResult(false, null));
							return;
						}


						if (data.success) {
							ConsumerUtil.acceptIfNonNull(callback, target -> target.onPlayUrlResult(true, data.result));
						} else {
							// The session takes the server's errorCode and errorMsg only for an
							// unsuccessful reply that has a result; null data or a null result
							// leaves it unchanged.
							if (session != null) {
								session.errorCode = data.errorCode;
								session.errorMsg = data.errorMsg;
							}
							ConsumerUtil.acceptIfNonNull(callback, target -> target.onPlayUrlResult(false, null));
						}
					}

					@Override
					public void onSuccess(int httpStatus, PlayUrlEntity playUrlEntity) {
						handleResponse(httpStatus, playUrlEntity);
					}

					@Override
					public void onFailure(int httpStatus, String msg) {
						super.onFailure(httpStatus, msg);

						if (session != null){
							// On a transport failure the HTTP status is stored as the session's
							// error code.
							session.errorCode = httpStatus;
							session.errorMsg = msg;
						}
						ConsumerUtil.acceptIfNonNull(activity, BaseStationActivity::hideMask);

						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.showWithContext(activity, msg);
						}

						ConsumerUtil.acceptIfNonNull(callback, target -> target.onPlayUrlResult(false, null));
					}
				});
	}

	/**
	 * Unlike requestPlay, this shows no progress message.
	 */
	public void requestStop(String deviceId, String channelId, String urlId, ValueConsumer<Boolean> consumer) {
		PLog.i("Play.PlayerTypeV2Presenter", "requestStop");

		HashMap<String, String> params = new HashMap<>();
		NullSafeOps.safeHashMapPut(params, "device_id", deviceId);
		NullSafeOps.safeHashMapPut(params, "channel_id", channelId);
		NullSafeOps.safeHashMapPut(params, "url_id", urlId);

		RequestUtil.postForm("/api/orion/vision/media/playStop/v2", "requestStop",
				params, new JsonCallback<StationBaseHttpEntity>() {
					@Override
					public void onFailure(int httpStatus, String httpError) {
						super.onFailure(httpStatus, httpError);
						// A transport failure reports false.
						ConsumerUtil.acceptIfNonNull(consumer, target -> target.accept(false));
					}

					public void handleEntity(int httpStatus, StationBaseHttpEntity stationBaseHttpEntity) {
						super.onSuccess(httpStatus, stationBaseHttpEntity);

						if (stationBaseHttpEntity == null) {
							PLog.i("Play.PlayerTypeV2Presenter", "response is null");
							ConsumerUtil.acceptIfNonNull(consumer, target -> target.accept(false));
							return;
						}

						// The server's success flag is passed through; a null entity reports false
						// above.
						ConsumerUtil.acceptIfNonNull(consumer, target -> target.accept(stationBaseHttpEntity.success));
					}

					@Override
					public void onSuccess(int httpStatus, StationBaseHttpEntity stationBaseHttpEntity) {
						handleEntity(httpStatus, stationBaseHttpEntity);
					}
				});

	}
}
