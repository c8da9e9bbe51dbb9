/*
 * Shares the device light sensor between callers through static state. Each reading updates the
 * latest value, a running global average and every registered LuxStats. The sensor is registered
 * when the first LuxStats is added or ticking starts. It is unregistered when the last LuxStats is
 * removed while ticking is off, or when stopTick is called. Sensor events are posted to the thread
 * pool and applied there under one fair lock, which also guards the stats list and the getters.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class LightUtils {
  private static SensorManager sensorManager;
  private static LightSensorListener lightListener;
  /**
   * Makes startSensor and stopSensor idempotent, because only the call that flips the flag
   * registers or unregisters the listener.
   */
  private static AtomicBoolean started = new AtomicBoolean(false);
  private static final ReentrantLock lock = new ReentrantLock(true);
  private static float prevLux = -1.0F;
  private static float sampleLux = -1.0F;
  private static float secondaryLux = -1.0F;
  private static float currentLux = -1.0F;
  private static float luxSum = 0.0F;
  private static long luxCount = 0L;
  private static LinkedList<LuxStats> statsList = new LinkedList();
  /**
   * Keeps the sensor on while ticking even when no LuxStats remain.
   */
  private static boolean tickActive = false;

  public static void addStats(LuxStats stat) {
    if (stat != null) {
      Logger.i("LightUtils", "addLuxStats");
      startSensor();
      lock.lock();
      // Adding the same object twice is ignored. A new stat is seeded with the current reading
      // when one exists, so it starts with count 1 instead of waiting for the next event.
      if (!statsList.contains(stat)) {
        statsList.add(stat);
        if (currentLux >= 0.0F) {
          stat.maxLux = currentLux;
          stat.minLux = currentLux;
          stat.sum = currentLux;
          stat.lastLux = currentLux;
          ++stat.count;
        }

      }
      lock.unlock();
    }
  }

  public static void removeStats(LuxStats stat) {
    if (stat != null) {
      Logger.i("LightUtils", "removeLuxStats");
      lock.lock();
      if (statsList.contains(stat)) {
        statsList.remove(stat);
      }

      int statsCount = NullSafeOps.safeLinkedListSize(statsList);
      lock.unlock();
      // Uses the size read under the lock. stopTick, by contrast, stops the sensor even while
      // stats are still registered.
      if (!tickActive && statsCount == 0) {
        stopSensor();
      }

    }
  }

  public static void startTick() {
    Logger.i("LightUtils", "tickStart");
    tickActive = true;
    startSensor();
  }

  public static void stopTick() {
    Logger.i("LightUtils", "tickStop");
    stopSensor();
    tickActive = false;
  }

  public static float getSecondaryLux() {
    lock.lock();
    float lux = secondaryLux;
    lock.unlock();
    return lux;
  }

  public static float getSampleLux() {
    lock.lock();
    float lux = sampleLux;
    lock.unlock();
    return lux;
  }

  public static float getCurrentLux() {
    lock.lock();
    float lux = currentLux;
    lock.unlock();
    return lux;
  }

  public static float getAverageLux() {
    lock.lock();
    // luxSum and luxCount are not reset when the sensor starts or stops, so this averages every
    // reading since the class loaded; with no readings it returns -1.
    float avg = luxCount > 0L ? luxSum / (float)luxCount : -1.0F;
    lock.unlock();
    return avg;
  }

  private static void startSensor() {
    if (!started.getAndSet(true)) {
      Logger.i("LightUtils", "start new");
      // Clears the previous session's reading, so new stats and getCurrentLux see -1 until the
      // first event arrives.
      currentLux = -1.0F;
      sensorManager = (SensorManager) NullSafeOps.safeGetSystemService(AVCommonShell.getInstance().getContext(), "sensor");
      // Type 5 is Android's light sensor type. When the device has none, started stays true, so
      // later starts do nothing until stopSensor resets the flag.
      Sensor lightSensor = SensitiveApiGuard.getDefaultSensor(sensorManager, 5);
      if (lightSensor != null) {
        Logger.i("LightUtils", "has sensor");
        lightListener = new LightSensorListener();
        SensitiveApiGuard.registerSensorListener(sensorManager, lightListener, lightSensor, 1);
      } else {
        Logger.e("LightUtils", "has no sensor");
      }

    }
  }

  private static void stopSensor() {
    if (started.getAndSet(false)) {
      Logger.i("LightUtils", "stop new");
      if (sensorManager != null) {
        sensorManager.unregisterListener(lightListener);
        sensorManager = null;
      }

      lightListener = null;
    }
  }

  public static class LuxStats {
    public float lastLux = -1.0F;
    public float minLux = -1.0F;
    public float maxLux = -1.0F;
    public float sum = 0.0F;
    public float count = 0.0F;

    public float getAverage() {
      return this.count > 0.0F ? this.sum / this.count : -1.0F;
    }

    public LuxStats() {
    }
  }

  private static class LightSensorListener implements SensorEventListener {
    private float lastValue;

    private LightSensorListener() {
    }

    private void updateLux(float value) {
      LightUtils.currentLux = value;
      LightUtils.lock.lock();
      LightUtils.luxSum += value;
      ++LightUtils.luxCount;
      Iterator stats = LightUtils.statsList.iterator();

      while(stats.hasNext()) {
        LuxStats stat = (LuxStats)stats.next();
        // A negative min, max or lastLux marks an unset value, so the first reading fills all
        // three; min and max follow every reading.
        if (value < stat.minLux || stat.minLux < 0.0F) {
          stat.minLux = value;
        }

        if (value > stat.maxLux || stat.maxLux < 0.0F) {
          stat.maxLux = value;
        }

        // Only readings at least 5 lux away from the last counted one enter sum and count.
        // Starting from 100, a reading of 103 is skipped, while 106 is counted and becomes
        // lastLux.
        if (Math.abs(value - stat.lastLux) >= 5.0F || stat.lastLux < 0.0F) {
          stat.lastLux = value;
          stat.sum += value;
          ++stat.count;
        }
      }

      LightUtils.lock.unlock();
    }

    private void dispatchLastLux() {
      float value = this.lastValue;
      updateLux(value);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
      if (event.sensor.getType() == 5 && LightUtils.started.get()) {
        // Only the newest value is stored, and a posted task reads lastValue when it runs, so
        // several quick events may all apply the latest value.
        this.lastValue = event.values[0];
        LightUtils.LightSensorListener listener = this;
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, "LightUtils#onSensorChanged", () -> listener.dispatchLastLux());
      }

    }
  }
}
