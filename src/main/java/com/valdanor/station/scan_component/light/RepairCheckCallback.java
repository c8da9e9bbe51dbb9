/*
 * Receives a repaired-light check result, then a signal that the check has ended.
 */
package com.valdanor.station.scan_component.light;

/**
 * 灯条修复检测回调接口
 *
 */
public interface RepairCheckCallback {

    void onRepairChecked(boolean result);

    void onRepairCheckDone();
}
