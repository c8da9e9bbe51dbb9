/*
 * Opens the app's test info screen when the device is shaken hard twice within one second, but
 * only on debug or silent builds with the backdoor enabled. initSensors fetches the sensor and
 * vibrator services, registerListener then subscribes to the accelerometer, and the lifecycle
 * callbacks toggle resumed to gate readings. lastShakeTime and inTestNavigation carry state
 * between readings, so one pair of shakes opens the screen once.
 */
package com.valdanor.station;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.LifecycleComponent;
import com.valdanor.pinduoduo.support.ServiceCenter;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.router.Router;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.uikit.util.BackdoorUtils;
import com.valdanor.station.util.PageStackManager;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * Desc :摇晃手机进入测试页面
 */
public class ShakeSensorManager extends LifecycleComponent implements SensorEventListener {

    private SensorManager sensorManager;
    /**
     * Starts true, so readings count before the first pause.
     */
    boolean resumed = true;
    /**
     * 0 means no first shake is pending.
     */
    long lastShakeTime;
    private Vibrator vibrator;
    /**
     * Compared against the squared acceleration magnitude, so the limit is 22 m/s².
     */
    private int shakeThreshold = 22;
    /**
     * Blocks further navigation for 3 seconds after the screen is opened.
     */
    boolean inTestNavigation = false;

    public static ShakeSensorManager getInstance() {
        return ServiceCenter.getService(ShakeSensorManager.class);
    }

    @Override
    protected void initSensors() {
        Context appContext = PddActivityThread.getApplication();
        sensorManager = (SensorManager) appContext.getSystemService("sensor");
        vibrator = (Vibrator) appContext.getSystemService("vibrator");
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Uses sensorManager, so initSensors must have run first.
     */
    public void registerListener() {
        Sensor sensor = SensitiveApiGuard.getDefaultSensor(sensorManager, Sensor.TYPE_ACCELEROMETER);
        SensitiveApiGuard.registerSensorListener(sensorManager, this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (!resumed) {
            return;
        }
        if (!AppInfo.isDebugEnabled() && !AppInfo.isSilent()) {
            return;
        }
        if (!BackdoorUtils.isBackdoorEnabled()) {
            return;
        }
        Sensor mySensor = sensorEvent.sensor;
        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = NullSafeOps.safeFloatArrayGet(sensorEvent.values, 0);
            float y = NullSafeOps.safeFloatArrayGet(sensorEvent.values, 1);
            float z = NullSafeOps.safeFloatArrayGet(sensorEvent.values, 2);
            // Comparing squares avoids a square root. At rest, gravity gives about 9.8² ≈ 96,
            // below 22² = 484, while x=15, y=15, z=9.8 gives about 546 and counts as a shake.
            if (x * x + y * y + z * z > shakeThreshold * shakeThreshold) {
                if (inTestNavigation) {
                    return;
                }

                // The last entry of the page stack is the top activity; if it is already the test
                // page, nothing is opened.
                int index = NullSafeOps.safeListSize(PageStackManager.getInstance().getActivityRefs());
                Activity currentActivity = index > 0 ? (Activity) NullSafeOps.safeListGet(PageStackManager.getInstance().getActivityRefs(), index - 1).get() : null;
                if (currentActivity != null && TextUtils.equals(currentActivity.getIntent().getStringExtra("raw_uri"), "app_test_info_activity")) {
                    PLog.i("ShakeSensorManager", "is test Activity");
                    return;
                }

                long now = System.currentTimeMillis();
                long interval = now - lastShakeTime;
                // A second shake within 1000 ms opens the page and resets lastShakeTime, while a
                // slower one starts a new pair; shakes at 5000 and 5600 ms open it, but shakes at
                // 5000 and 6200 ms only record 6200 as the new first shake.
                if (interval < 1000L) {
                    lastShakeTime = 0;
                    inTestNavigation = true;
                    SensitiveApiGuard.vibrate(vibrator, 500L);
                    Router.build("app_test_info_activity").go(PddActivityThread.getApplication());
                    // Clears the guard on the UI thread 3000 ms later.
                    ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "ShakeSensorManager#onSensorChanged", new Runnable() {
                        @Override
                        public void run() {
                            inTestNavigation = false;
                        }
                    }, 3000L);
                } else {
                    lastShakeTime = now;
                }
            }
        }
    }
}
