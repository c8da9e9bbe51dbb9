/*
 * Fills the package-info header and the event-record list on the activity, and starts playback of
 * the first record. requestEventRecord picks a query endpoint from the channel info and posts it.
 * On a successful reply it hands the entity to bindPackageInfo, which sets the header texts, feeds
 * logList to the adapter and opens the first record's time on the host player. The activity must
 * implement MonitorPlayerView because the constructor casts it to the host. The header's mobile
 * toggle re-fetches the receiver's mobile and name from an endpoint chosen by station type.
 */
package com.valdanor.station.personal.monitor.eventrecord;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.packetDetail.ReceiverMobileApi;
import com.valdanor.station.biztools.packetDetail.RuralSensitiveDataResponse;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.packages.SensitiveDataResponse;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.monitor.MonitorPlayerView;
import com.valdanor.station.personal.monitor.entity.ChannelPlayInfo;
import com.valdanor.station.personal.monitor.entity.PlaybackRecordsEntity;
import com.valdanor.station.personal.monitor.entity.PlaySession;
import com.valdanor.station.personal.monitor.presenter.player.PlayType;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class EventRecordComponent {
	private BaseStationActivity activity;

	private RelativeLayout infoLayout;
	private TextView titleText;
	private TextView subtitleText;
	private TextView packageIdText;
	private TextView waybillCodeText;
	private TextView mobileText;
	private TextView customerNameText;
	private ImageView toggleImage;
	private RecyclerView recyclerView;

	private EventRecordAdapter adapter;

	private MonitorPlayerView host;

	/**
	 * The view lookups need the activity's layout to be set already, and the cast below throws
	 * ClassCastException if the activity is not a MonitorPlayerView.
	 */
	public EventRecordComponent(BaseStationActivity activity) {
		this.activity = activity;

		infoLayout = activity.findViewById(R.id.rl_pkg_info);
		titleText = activity.findViewById(R.id.tv_title);
		subtitleText = activity.findViewById(R.id.tv_subtitle);
		packageIdText = activity.findViewById(R.id.tv_pkg_id_value);
		waybillCodeText = activity.findViewById(R.id.tv_waybill_code_value);
		mobileText = activity.findViewById(R.id.tv_mobile_value);
		customerNameText = activity.findViewById(R.id.tv_customer_name_value);
		toggleImage = activity.findViewById(R.id.iv_mobile_toggle);
		recyclerView = activity.findViewById(R.id.rv_list);

		adapter = new EventRecordAdapter();
		host = (MonitorPlayerView) activity;
		// The same host goes to the adapter, so row clicks and the automatic first playback reach
		// one player.
		adapter.setHost(host);

		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
	}

	private void bindPackageInfo(PlaybackRecordsEntity entity) {
		// A null entity or null result leaves the whole screen untouched, including the old list.
		if (entity == null || entity.result == null) {
			return;
		}

		// The header is hidden only when both title and subtitle are empty; otherwise each is
		// shown or hidden on its own. For example, title "A" with an empty subtitle keeps the
		// layout visible, shows the title and hides the subtitle.
		if (TextUtils.isEmpty(entity.result.subtitle) && TextUtils.isEmpty(entity.result.title)) {
			infoLayout.setVisibility(View.GONE);
		} else {
			infoLayout.setVisibility(View.VISIBLE);

			if (!TextUtils.isEmpty(entity.result.title)) {
				NullSafeOps.safeSetText(titleText, entity.result.title);
				titleText.setVisibility(View.VISIBLE);
			} else {
				titleText.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(entity.result.subtitle)) {
				NullSafeOps.safeSetText(subtitleText, entity.result.subtitle);
				subtitleText.setVisibility(View.VISIBLE);
			} else {
				subtitleText.setVisibility(View.GONE);
			}
		}

		// These four fields are set on every bind, whatever the header's visibility.
		NullSafeOps.safeSetText(packageIdText, entity.result.packageNo);
		NullSafeOps.safeSetText(waybillCodeText, entity.result.waybillCode);
		NullSafeOps.safeSetText(mobileText, entity.result.mobile);
		NullSafeOps.safeSetText(customerNameText, entity.result.customerName);

		// The listener is replaced on each bind and captures this bind's entity, so the toggle
		// always works on the latest data.
		toggleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state is flipped first and the branch reads the new state: selected
				// restores the entity's own mobile and name, unselected asks the server.
				toggleImage.setSelected(!toggleImage.isSelected());
				if (toggleImage.isSelected()) {
					NullSafeOps.safeSetText(mobileText, entity.result.mobile);
					NullSafeOps.safeSetText(customerNameText, entity.result.customerName);
				} else {
					// 取消选中时按站点类型请求敏感信息
					if (AppSession.getInstance().getUserInfo().getStationType() == 1) {
						// With the experiment on (its default argument is true), a packageId of 0
						// shows a fixed failure toast and sends no request.
						if (AbTest.isTrue("ab_fix_pkg_id_error_50500", true)) {
							if (entity.result.packageId == 0) {
								ToastUtil.showWithContext(activity, "\u67e5\u8be2\u5931\u8d25");
								return;
							}
						}

						// packageId is numeric and becomes text by string concatenation, for
						// example 12345 becomes "12345".
						HashMap<String, String> params = new HashMap<>();
						NullSafeOps.safeHashMapPut(params, "package_id", entity.result.packageId + "");
						RequestUtil.postWithParams("/api/orion/op/package/reverse", "EventRecordComponent", params, new JsonCallback<SensitiveDataResponse>() {
							@Override
							public void onSuccess(int headCode, SensitiveDataResponse response) {
								super.onSuccess(headCode, response);
								// A null response is ignored. A failed reply or a missing result
								// toasts and logs errorMsg. Otherwise each text is overwritten
								// only when the new value is non-empty, so an empty mobile keeps
								// the current text.
								if (response == null) return;
								if (response.result == null || !response.success) {
									ToastUtil.showInActivity(activity, response.errorMsg);
									PLog.e("requestRuralSensitiveData", "" + response.errorMsg);
									return;
								}
								String mobile = response.result.mobile;
								if (!TextUtils.isEmpty(mobile)) {
									NullSafeOps.safeSetText(mobileText, mobile);
								}
								if (!TextUtils.isEmpty(response.result.customerName)) {
									NullSafeOps.safeSetText(customerNameText, response.result.customerName);
								}
							}

							@Override
							public void onFailure(int headerCode, String httpError) {
								super.onFailure(headerCode, httpError);
								ToastUtil.showInActivity(activity, httpError);
							}
						});
					} else if (AppSession.getInstance().getUserInfo().getStationType() == 2) {
						if (AbTest.isTrue("ab_fix_pkg_id_error_50500", true)) {
							if (TextUtils.isEmpty(entity.result.ruralPackageId)) {
								ToastUtil.showWithContext(activity, "\u67e5\u8be2\u5931\u8d25");
								return;
							}
						}

						ReceiverMobileApi.queryReceiverMobile(entity.result.ruralPackageId, new JsonCallback<RuralSensitiveDataResponse>() {
							@Override
							public void onSuccess(int headCode, RuralSensitiveDataResponse response) {
								// This is the same success handling as the type-1 branch, applied
								// to the rural response type.
								super.onSuccess(headCode, response);
								if (response == null) return;
								if (response.result == null || !response.success) {
									ToastUtil.showInActivity(activity, response.errorMsg);
									PLog.e("requestRuralSensitiveData", "" + response.errorMsg);
									return;
								}

								String mobile = response.result.mobile;
								if (!TextUtils.isEmpty(mobile)) {
									NullSafeOps.safeSetText(mobileText, mobile);
								}
								if (!TextUtils.isEmpty(response.result.customerName)) {
									NullSafeOps.safeSetText(customerNameText, response.result.customerName);
								}
							}

							@Override
							public void onFailure(int headerCode, String httpError) {
								// A transport failure only shows the error text; the mobile and
								// name stay as they were.
								super.onFailure(headerCode, httpError);
								ToastUtil.showInActivity(activity, httpError);
							}
						});

					}
				}
			}
		});

		// setItems ignores null, so a null logList keeps the previous rows on screen.
		List<PlaybackRecordsEntity.PlaybackRecord> logs = entity.result.logList;
		adapter.setItems(logs);

		// Playback starts automatically only when the first record exists and has a non-empty
		// displayTime. It passes false as the first flag, where row clicks pass true, and is
		// tagged "initPkgInfo".
		if (logs != null && NullSafeOps.safeListGet(logs, 0) != null && !TextUtils.isEmpty(NullSafeOps.safeListGet(logs, 0).displayTime)) {
			host.openPlayback(new PlaySession("", NullSafeOps.safeListGet(logs, 0).displayTime, PlayType.OP_PLAY_BACK), false, true, "initPkgInfo");
		}
	}

	public void requestEventRecord(ChannelPlayInfo deviceChannelInfoDTO) {
		// A null channel info is logged and no request is sent.
		if (deviceChannelInfoDTO == null) {
            PLog.e("SPlay.EventRecordComponent", "requestEventRecord deviceChannelInfoDTO is null");
			return;
		}

		HashMap<String, String> params = new HashMap<>();
		String url = "";
		// 依次按包裹 ID、运单号、寄件订单号选择查询接口
		if (!TextUtils.isEmpty(deviceChannelInfoDTO.packageId)) {
			NullSafeOps.safeHashMapPut(params, "package_id", deviceChannelInfoDTO.packageId);
			url = "/api/orion/vision/package/query/by/id";
		} else if (!TextUtils.isEmpty(deviceChannelInfoDTO.waybillCode)) {
			NullSafeOps.safeHashMapPut(params, "waybill_code", deviceChannelInfoDTO.waybillCode);
			url = "/api/orion/vision/package/query/by/waybillCode";
		} else if (!TextUtils.isEmpty(deviceChannelInfoDTO.mailOrderSn)) {
			NullSafeOps.safeHashMapPut(params, "mail_order_sn", deviceChannelInfoDTO.mailOrderSn);
			url = "/api/orion/vision/mailOrder/queryLog";
		}

		// If none of the three identifiers is present, url stays empty and the call stops here.
		// For example, empty packageId and waybillCode with mailOrderSn "M1" would instead pick
		// the mail-order endpoint.
		if (TextUtils.isEmpty(url)) {
            PLog.e("SPlay.EventRecordComponent", "fatal exception, url is empty");
			return;
		}

		RequestUtil.postForm(url, "requestPackageInfo",
				params, new JsonCallback<PlaybackRecordsEntity>() {

					// errorMsg is toasted even when success is true, but the screen is rebound
					// only on success, so a failed reply leaves the old content in place.
					public void handlePackageInfo(int httpStatus, PlaybackRecordsEntity data) {
						super.onSuccess(httpStatus, data);

						if (data == null) {
							return;
						}

						if (!TextUtils.isEmpty(data.errorMsg)) {
							ToastUtil.showWithContext(activity, data.errorMsg);
						}

						if (data.success) {
							bindPackageInfo(data);
						}
					}

					@Override
					public void onSuccess(int httpStatus, PlaybackRecordsEntity playbackRecordsEntity) {
						handlePackageInfo(httpStatus, playbackRecordsEntity);
					}

					@Override
					public void onFailure(int httpStatus, String msg) {
						super.onFailure(httpStatus, msg);

						// A network failure shows the message only when it is non-empty and leaves
						// the screen unchanged.
						if (!TextUtils.isEmpty(msg)) {
							ToastUtil.showWithContext(activity, msg);
						}
					}
				});
	}
}
