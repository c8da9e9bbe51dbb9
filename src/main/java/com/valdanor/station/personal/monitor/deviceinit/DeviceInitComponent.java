/*
 * Drives a device-initialisation flow for the monitor screen hosted by the given activity. On
 * creation and on each device change, it asks the server whether the current device supports
 * initialisation and shows or hides the tv_initial button to match. Tapping that button opens
 * ConfirmMonitorDeviceInitialDialog, and confirming posts the initialise request. On success, a
 * QueryHandler on the main looper re-queries every five seconds with the loop_query scene until
 * the reported status stops the loop. The host must call onDestroy to drop pending polls.
 */
package com.valdanor.station.personal.monitor.deviceinit;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.personal.monitor.MonitorPlayerView;
import com.valdanor.station.personal.monitor.entity.ChannelListEntity;
import com.valdanor.station.personal.monitor.entity.InitialButtonEntity;
import com.valdanor.station.personal.monitor.entity.StringResultEntity;
import com.valdanor.toast.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DeviceInitComponent {
    private BaseStationActivity activity;
    private MonitorPlayerView monitorHost;
    private TextView confirmButton;
    private QueryHandler handler;

    public DeviceInitComponent(BaseStationActivity baseActivity) {
        activity = baseActivity;
        // The activity must also implement MonitorPlayerView; otherwise this cast throws
        // ClassCastException.
        monitorHost = (MonitorPlayerView) baseActivity;
        confirmButton = baseActivity.findViewById(R.id.tv_initial);
        // The device id is read at tap time, so the dialog targets whichever channel is current
        // then.
        confirmButton.setOnClickListener(v -> showConfirmDialog(getDeviceId()));
        handler = new QueryHandler(this);

        // Initial support check; requestDeviceInit skips it when no channel is selected yet.
        requestDeviceInit("init", getDeviceId());
    }

    /**
     * Returns the empty string rather than null when no channel is set, which callers treat as
     * nothing to query.
     */
    private String getDeviceId() {
        ChannelListEntity.ChannelInfo channelInfo = monitorHost.getChannel();
        if (channelInfo != null) {
            return channelInfo.deviceId;
        } else {
            return "";
        }
    }

    private void requestDeviceInit(final String scene, final String deviceId) {
        PLog.i("DeviceInitComponent", "scene: %s, deviceId: %s", scene, deviceId);
        // Empty ids never reach the network, so no poll can start for them.
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        final HashMap<String, String> requestMap = new HashMap<>();
        NullSafeOps.safeMapPut(requestMap, "device_id", deviceId);
        RequestUtil.postForm("/api/orion/vision/eziz/device/support/initial", "", requestMap, new JsonCallback<InitialButtonEntity>() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
                // Only poll failures reschedule. A network error during polling keeps the
                // five-second loop alive, while a failed init check is dropped.
                if (TextUtils.equals("loop_query", scene)) {
                    scheduleLooperQuery(deviceId);
                }
            }

            @Override
            public void onSuccess(int httpCode, InitialButtonEntity response) {
                onQuerySuccess(httpCode, (InitialButtonEntity) response);
            }

            public void onQuerySuccess(int httpCode, InitialButtonEntity response) {
                super.onSuccess(httpCode, response);
                if (response == null) {
                    return;
                }
                // Button visibility follows the server on every successful response for the
                // currently selected device, whatever the scene.
                if (response.success && response.result != null) {
                    // deviceId was captured when the request was sent. If the user switched
                    // channels since, the button is left alone for the new device, though the
                    // polling logic below still runs for the old id.
                    if (!TextUtils.equals(deviceId, getDeviceId())) {
                        PLog.i("DeviceInitComponent", "response for other device: %s", deviceId);
                    } else if (response.result.showInitialButton) {
                        confirmButton.setVisibility(View.VISIBLE);
                    } else {
                        confirmButton.setVisibility(View.GONE);
                    }
                    if (TextUtils.equals("loop_query", scene)) {
                        // Status 0 ends polling, 1 schedules another query five seconds later, and
                        // 2 shows the success text and ends polling; any other value also ends it,
                        // because nothing is rescheduled.
                        if (response.result.status == 0) {
                            PLog.e("DeviceInitComponent", "looper query but device not init, stop looper");
                        } else if (response.result.status == 1) {
                            scheduleLooperQuery(deviceId);
                        } else if (response.result.status == 2) {
                            ToastUtil.showWithContext(activity, response.result.initialSuccessText);
                            PLog.i("DeviceInitComponent", "looper done: %s", response.result.initialSuccessText);
                        }
                    }
                }
                // Outside polling, errorMsg is toasted after every non-null response, whether
                // success is true or not.
                if (!TextUtils.equals("loop_query", scene)) {
                    ToastUtil.showWithContext(activity, response.errorMsg);
                }
            }
        });
    }

    private void scheduleLooperQuery(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            PLog.e("DeviceInitComponent", "sendLooperQueryMsg empty deviceId");
            return;
        }
        // hasMessages matches on what and the obj reference, keeping at most one queued poll per
        // id object; a repeated request is logged and dropped.
        if (!handler.hasMessages(QueryHandler.MSG_LOOPER_QUERY, deviceId)) {
            Message message = handler.obtainMessage(QueryHandler.MSG_LOOPER_QUERY, deviceId);
            // 5 * 1000 = 5,000 ms between polls.
            handler.sendMessageDelayed(message, 5 * 1000);
        } else {
            PLog.w("DeviceInitComponent", "MSG_LOOPER_QUERY in looper, cannot send twice");
        }
    }

    private void showConfirmDialog(final String deviceId) {
        ConfirmMonitorDeviceInitialDialog dialog = new ConfirmMonitorDeviceInitialDialog();
        dialog.setConfirmListener(new ConfirmMonitorDeviceInitialDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                initDevice(deviceId);
            }
        });
        // The dialog is shown only while the activity is neither finishing nor destroyed.
        if (activity.getSupportFragmentManager() != null && !isActivityGone()) {
            dialog.show(activity.getSupportFragmentManager(), "ConfirmMonitorDeviceInitialDialog");
        }
    }

    private void initDevice(String deviceId) {
        HashMap<String, String> requestMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(requestMap, "device_id", deviceId);
        RequestUtil.postForm("/api/orion/vision/eziz/device/initial", "", requestMap, new JsonCallback<StringResultEntity>() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
                ToastUtil.showWithContext(activity, errorMessage);
            }

            @Override
            public void onSuccess(int httpCode, StringResultEntity response) {
                handleInitResult(httpCode, (StringResultEntity) response);
            }

            public void handleInitResult(int httpCode, StringResultEntity response) {
                super.onSuccess(httpCode, response);
                if (response == null) {
                    return;
                }
                if (response.success) {
                    ToastUtil.showWithContext(activity, response.result);
                    // Starts polling, which repeats while the server reports status 1.
                    scheduleLooperQuery(deviceId);
                } else {
                    ToastUtil.showWithContext(activity, response.errorMsg);
                }
            }
        });
    }

    private boolean isActivityGone() {
        return activity.isFinishing() || activity.isDestroyed();
    }

    public void onDestroy() {
        PLog.i("DeviceInitComponent", "onDestroy");
        // A null token removes every pending poll, so none fire after the host is gone.
        handler.removeCallbacksAndMessages(null);
    }

    public void onDeviceChanged(ChannelListEntity.ChannelInfo channelInfo) {
        // Hidden first, so the previous device's button state never shows for the new one while
        // the check is in flight.
        confirmButton.setVisibility(View.GONE);
        if (channelInfo != null) {
            PLog.i("DeviceInitComponent", "handleDeviceChanged, deviceId: %s", channelInfo.deviceId);
            // Queries getDeviceId rather than channelInfo.deviceId, so the result depends on the
            // host already returning the new channel.
            requestDeviceInit("init", getDeviceId());
        }
    }

    /**
     * Holds the component only weakly, so queued delayed messages do not keep it alive.
     */
    private static class QueryHandler extends Handler {
        private static final int MSG_LOOPER_QUERY = 1000;
        private final WeakReference<DeviceInitComponent> activityRef;

        public QueryHandler(DeviceInitComponent activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == MSG_LOOPER_QUERY) {
                DeviceInitComponent activity = activityRef.get();
                // Drops the poll if the component was collected or its activity is finishing or
                // destroyed; the loop then ends because nothing reschedules.
                if (activity == null || activity.isActivityGone()) {
                    PLog.w("DeviceInitComponent", "activity has destroyed, cannot handle this msg");
                    return;
                }
                // Only String payloads are forwarded, matching what scheduleLooperQuery posts.
                if (msg.obj instanceof String) {
                    activity.requestDeviceInit("loop_query", (String) msg.obj);
                }
            }
        }
    }
}
