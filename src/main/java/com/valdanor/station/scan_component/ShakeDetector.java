/*
 * Samples the accelerometer at game rate from construction until unregisterSensor, keeping at most
 * one sample per 500ms. Each kept sample is compared with the previous kept one to get a scaled
 * rate of change. The listener is then told whether a fast previous rate just fell to a slow one,
 * and whether both rates sit below the configured shakeSensitivity. setOnShakeListener has to be
 * called before events arrive, since onSensorChanged calls the listener without a null check.
 */
package com.valdanor.station.scan_component;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class ShakeDetector implements SensorEventListener {
    private Context context;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Rate from the previous kept sample; 0 before the first.
     */
    private double lastSpeed;
    private float lastX, lastY, lastZ;
    private OnShakeListener listener;

    //移动超过50速度，判定为开始移动
    private final int speedThreshold = 50;
    //移动小于10速度，判定为停止移动
    private final int distanceThreshold = 10;
    //震动间隔，单位ms
    private final int minIntervalMs = 500;
    //最小震动频率
    private final float shakeSensitivity = NumberUtils2.parseFloat(Configuration.getInstance().getConfiguration("station_ocr.ocr_opt_speed", "0.5"), 0.5f);
    /**
     * Time of the last kept sample; because it starts at 0, the first event always passes and,
     * with its duration measured from 0, gets a near-zero rate.
     */
    private long lastShakeTime;


    public ShakeDetector(Context context) {
        this.context = context;
        registerSensor();
    }

    public void registerSensor() {
        sensorManager = (SensorManager) NullSafeOps.safeGetSystemService(context, Context.SENSOR_SERVICE);
        // With no sensor service or no accelerometer, nothing is registered and no events ever
        // arrive.
        if (sensorManager != null) {
            accelerometer = SensitiveApiGuard.getDefaultSensor(sensorManager, Sensor.TYPE_ACCELEROMETER);
        }
        if (accelerometer != null) {
            SensitiveApiGuard.registerSensorListener(sensorManager, this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void unregisterSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 可忽略精度变化
    }

    //速度检测模式
    // 测量点序列: (t - 1)-|p - (t - 2)| (t)-|p - (t - 1)| (t + 1)-|p-t|
    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        long durationMs = currentTime - lastShakeTime;
        //间隔过小
        if (durationMs < minIntervalMs) {
            return;
        }
        // Dropped events update nothing, so the interval always runs from the last kept sample.
        lastShakeTime = currentTime;

        //取当前xyz 加速度
        float x = NullSafeOps.safeFloatArrayGet(event.values, 0);
        float y = NullSafeOps.safeFloatArrayGet(event.values, 1);
        float z = NullSafeOps.safeFloatArrayGet(event.values, 2);

        //计算移动距离
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        // 计算移动速度（欧氏距离 / 时间）
        double distanceCM = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
        // Example: a change of length 3 over 600ms gives 3 / 600 * 10000 = 50, equal to but not
        // above speedThreshold. With lastSpeed 80 and speed 5 the first flag is true; the second
        // flag needs both values under shakeSensitivity, 0.5 by default.
        double speed = (distanceCM / durationMs) * 10000;

        //判断移动
        listener.onShake(speed <= distanceThreshold && lastSpeed > speedThreshold, speed < shakeSensitivity && lastSpeed < shakeSensitivity);
        lastSpeed = speed;
    }

    //回调接口
    public interface OnShakeListener {
        void onShake(boolean stopped, boolean shaken);
    }
}
