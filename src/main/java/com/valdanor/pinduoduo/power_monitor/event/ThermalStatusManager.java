/*
 * Counts how often the device's thermal status rises to or holds at the SEVERE, CRITICAL and
 * EMERGENCY levels once registerThermalListener has subscribed to PowerManager. Each callback
 * bumps the counter of every level at or below the new status, but only when the status did not
 * fall, and the getters return the running totals.
 */
package com.valdanor.pinduoduo.power_monitor.event;

import android.content.Context;
import android.os.PowerManager;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.power_monitor.utils.PowerUtils;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

public class ThermalStatusManager {

  public static class ThermalStatusManagerHolder {
    private static final ThermalStatusManager INSTANCE = new ThermalStatusManager();
  }

  public static ThermalStatusManager getInstance() {
    return ThermalStatusManagerHolder.INSTANCE;
  }

  private long emergencyCount;
  private long criticalCount;
  private long severeCount;

  // 注册标位，只注册一次
  private boolean registered = false;
  /**
   * Status from the previous callback, starting at 0; used to skip counting on drops.
   */
  private int lastThermalStatus = 0;

  private void onThermalStatusChanged(int thermalStatus) {
    Logger.i("ThermalStatusManager", "onThermalStatusChanged " + thermalStatus);
    // Worked example: from 0, an EMERGENCY report bumps all three counters, since EMERGENCY is
    // above CRITICAL and SEVERE; a repeated EMERGENCY bumps them again; a drop to SEVERE bumps
    // none; a rise back to CRITICAL bumps critical and severe.
    if (thermalStatus >= lastThermalStatus) {
      // EMERGENCY 及以上
      if (thermalStatus >= PowerManager.THERMAL_STATUS_EMERGENCY) {
        emergencyCount++;
      }
      // CRITICAL 及以上
      if (thermalStatus >= PowerManager.THERMAL_STATUS_CRITICAL) {
        criticalCount++;
      }
      // SEVERE 及以上
      if (thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE) {
        severeCount++;
      }
    }

    // Updated on every callback, drops included, so the next rise is measured from the lower
    // level.
    lastThermalStatus = thermalStatus;
  }

  public void registerThermalListener() {
    boolean enableSysThermalReportAb = PowerUtils.isPowerFeatureEnabled();
    Logger.i(
        "ThermalStatusManager", "enableSysThermalReportAb == " + enableSysThermalReportAb);
    if (!enableSysThermalReportAb) {
      return;
    }
    Logger.i("ThermalStatusManager", "hasRegister == " + registered);
    // Registers at most once while the feature flag is on; if the flag is off, registered stays
    // false and a later call can still register.
    if (registered) {
      return;
    }

    PowerManager pm =
        (PowerManager)
            NullSafeOps.safeGetSystemService(NewBaseApplication.getContext(), Context.POWER_SERVICE);

    pm.addThermalStatusListener(this::onThermalStatusChanged);

    registered = true;
  }

  public long getCriticalCount() {
    return criticalCount;
  }

  public long getEmergencyCount() {
    return emergencyCount;
  }

  public long getSevereCount() {
    return severeCount;
  }
}
