/*
 * Tracks ambient light from the device light sensor between start and stop. start resets the
 * statistics and registers a listener. Each sensor event updates the latest, minimum and maximum
 * lux under a fair lock and advances a stepped current value that feeds the average. The raw
 * reading is then passed to lightCallback. The running flag makes repeated start calls return
 * early and makes the listener ignore events after stop, and the getters read under the same lock.
 */
package com.valdanor.pdd_av_foundation.androidcamera.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.callback.ProgressCallback;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * 用来测量当前光亮值
 */
public class LightUtils {
    private static SensorManager sensorManager;
    private static LightSensorListener lightListener;
    public static ProgressCallback lightCallback;
    private static AtomicBoolean running = new AtomicBoolean(false);
    private static final ReentrantLock lock = new ReentrantLock(true);

    //加锁后访问的变量
    public static float currentLux = -1;
    public static float minLux = -1;
    public static float maxLux = -1;
    private static float latestLux = -1;
    private static float luxSum = 0;
    private static long luxCount = 0;

    public static void start(Context context) {
        if (running.get()) {
            return;
        }

        Logger.i("LightUtils", "start");

        running.set(true);

        lock.lock();
        // -1 means no reading yet: the getters return it until the first event, and getAverageLux
        // returns -1 while luxCount is 0.
        currentLux = minLux = maxLux = latestLux = -1;
        luxSum = 0;
        luxCount = 0;
        lock.unlock();

        // The service is looked up through the application context; without a light sensor,
        // running stays true but no events arrive.
        sensorManager = (SensorManager) NullSafeOps.safeGetSystemService(
                context.getApplicationContext(), Context.SENSOR_SERVICE);

        Sensor lightSensor = SensitiveApiGuard.getDefaultSensor(sensorManager, Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            Logger.i("LightUtils", "has sensor");
            lightListener = new LightSensorListener();
            SensitiveApiGuard.registerSensorListener(sensorManager, lightListener, lightSensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            Logger.e("LightUtils", "has no sensor");
        }
    }

    public static void stop() {
        Logger.i("LightUtils", "stop");
        Logger.i("LightUtils", "current  min lux:" + minLux + " max lux:" + maxLux);
        running.set(false);

        if (sensorManager != null) {
            // Unregistering happens only when a manager was obtained; the callback is cleared as
            // well, so lightCallback must be set again after the next start.
            sensorManager.unregisterListener(lightListener);
            sensorManager = null;
        }
        lightListener = null;
        lightCallback = null;
    }

    public static float getMaxLux() {
        lock.lock();
        float maxLux = LightUtils.maxLux;
        lock.unlock();
        return maxLux;
    }

    public static float getMinLux() {
        lock.lock();
        float minLux = LightUtils.minLux;
        lock.unlock();
        return minLux;
    }

    public static float getLatestLux() {
        lock.lock();
        float latestLux = LightUtils.latestLux;
        lock.unlock();
        return latestLux;
    }

    public static float getAverageLux() {
        lock.lock();
        // Averages only the accepted current values, not every reading, as filtered in
        // onSensorChanged.
        float avg = luxCount > 0 ? luxSum / luxCount : -1;
        lock.unlock();
        return avg;
    }

    private static class LightSensorListener implements SensorEventListener {

        private float lastLux;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT && LightUtils.running.get()) {
                lastLux = event.values[0];
                LightUtils.lock.lock();
                LightUtils.latestLux = lastLux;
                // Comparisons truncate to int, so 10.2 does not replace a minimum of 10.8, while
                // the negative starting value accepts the first reading.
                if ((int) lastLux < (int) LightUtils.minLux || LightUtils.minLux < 0) {
                    LightUtils.minLux = lastLux;
                    Logger.d("LightUtils", "min lux value:" + LightUtils.minLux);
                }
                if ((int) lastLux > (int) LightUtils.maxLux || LightUtils.maxLux < 0) {
                    LightUtils.maxLux = lastLux;
                    Logger.d("LightUtils", "max lux value:" + LightUtils.maxLux);
                }
                // currentLux moves only on a change of at least 15 lux, and only those steps feed
                // luxSum and luxCount; for readings 100, 110 and 120, it accepts 100 and 120, so
                // the average is 110.
                if ((Math.abs(lastLux - LightUtils.currentLux) >= 15f) || LightUtils.currentLux < 0) {
                    LightUtils.currentLux = lastLux;

                    LightUtils.luxSum += LightUtils.currentLux;
                    LightUtils.luxCount++;

                    Logger.i("LightUtils", "current lux:" + LightUtils.currentLux + " min lux:" + LightUtils.minLux + " max lux:" + LightUtils.maxLux + " luxCount:" + LightUtils.luxCount);
                }
                LightUtils.lock.unlock();

                // Runs after unlocking, with the raw reading of every light event received while
                // running.
                if (LightUtils.lightCallback != null)
                    LightUtils.lightCallback.onProgress(lastLux);
            }
        }
    }
}
