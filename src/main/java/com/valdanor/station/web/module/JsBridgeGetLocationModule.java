/*
 * Gives the web page the device location in two ways. getLocation returns the latitude and
 * longitude LocationEntity holds right now. startLocate requests a fresh fix and replies when a
 * location message arrives or after an eight-second timeout. The receiver and timeout runnable
 * share mCallback, which holds the one pending reply. Whichever of the two runs first unregisters
 * the receiver, replies and clears mCallback, so the other finds it null. Latitude is returned in
 * the field named dimension.
 */
package com.valdanor.station.web.module;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.location.LocationEntity;
import com.valdanor.station.location.LocationUtils;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

public class JsBridgeGetLocationModule implements JsApiModule {
    public static final String TAG = "Module_getLocation";
    public static final String TAG2 = "Module_startLocate";
    private JsApiContext mJsApiContext;
    private JsApiCallback mCallback;

    @JsInterface
    public void getLocation(String content, JsApiCallback jsApiCallback) {
        Logger.i(TAG, "" + content);
        JsApiLocation jsApiLocation = new JsApiLocation();
        // Returns the static values as they stand without checking them, unlike the timeout path,
        // which requires both to be positive.
        jsApiLocation.dimension = LocationEntity.latitude;
        jsApiLocation.longitude = LocationEntity.longitude;
        JsApiReponse response = new JsApiReponse<>(true, 0, "success", jsApiLocation);
        jsApiCallback.onResult(response);
    }

    @JsInterface
    public void startLocate(String content, JsApiCallback jsApiCallback) {
        Logger.i(TAG2, "" + content);
        LocationUtils.requestLocation(mJsApiContext.activity, "scene_register",
                new ValueConsumer() {
                    @Override
                    public void accept(Object v) {
                        onPermissionResult((Boolean) v);
                    }


                    public void onPermissionResult(Boolean granted) {
                        if (!UnboxGuard.unboxBoolean(granted)) {
                            // Denial replies at once without registering the receiver or starting
                            // the timer.
                            jsApiCallback.onResult(new JsApiReponse<>(false, -1, "no permission", null));
                        } else {
                            // Removing any queued timeout first restarts the eight-second window
                            // when startLocate is called again while one is pending.
                            ThreadPool.getInstance().removeUiTask(mDelayRunnable);
                            // 八秒定位超时
                            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.ACT, "Module_startLocate#startLocate", mDelayRunnable, 8000L);

                            MessageCenter2.getInstance().registerReceiver(mReceiver, "message_location");
                            // A repeated call replaces the pending callback, so only the latest
                            // page request is answered.
                            mCallback = jsApiCallback;
                        }
                    }
                });

    }

    private final MessageReceiver mReceiver = new MessageReceiver() {
        @Override
        public void onReceive(JsonMessage msg) {
            // Only message_location ends the wait; other messages leave the timer and callback in
            // place.
            if (NullSafeOps.safeStringEquals("message_location", msg.name)) {
                Logger.i(TAG2, "onReceive MESSAGE_LOCATION");
                MessageCenter2.getInstance().unregisterAll(this);
                ThreadPool.getInstance().removeUiTask(mDelayRunnable);
                // Null when the timeout already replied or no request is pending.
                if (mCallback != null) {
                    JsApiLocation jsApiLocation = new JsApiLocation();
                    jsApiLocation.dimension = LocationEntity.latitude;
                    jsApiLocation.longitude = LocationEntity.longitude;
                    mCallback.onResult(new JsApiReponse<>(true, 0, "", jsApiLocation));
                    mCallback = null;
                } else {
                    Logger.i(TAG2, "mCallback null");
                }
            }
        }
    };

    private final Runnable mDelayRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.i(TAG2, "mDelayRunnable");
            MessageCenter2.getInstance().unregisterAll(mReceiver);
            if (mCallback != null) {
                // On timeout, stored coordinates that are both above zero count as success; a
                // latitude of 0, for instance, sends failure code -1 with "no location data".
                if (LocationEntity.longitude > 0 && LocationEntity.latitude > 0) {
                    JsApiLocation jsApiLocation = new JsApiLocation();
                    jsApiLocation.dimension = LocationEntity.latitude;
                    jsApiLocation.longitude = LocationEntity.longitude;
                    mCallback.onResult(new JsApiReponse<>(true, 0, "", jsApiLocation));
                } else {
                    mCallback.onResult(new JsApiReponse<>(false, -1, "no location data", null));
                }
                mCallback = null;
            }
        }
    };

    @Override
    public void setContext(JsApiContext jsApiContext) {
        this.mJsApiContext = jsApiContext;
    }

    public static class JsApiLocation {
        /**
         * Holds the latitude, copied from LocationEntity.latitude.
         */
        public double dimension;
        public double longitude;
    }
}
