/*
 * Snapshot of one scan entry, stored as JSON by ScanEntityStore.
 */
package com.valdanor.station.rural_scan_component.b;

/**
 * 已录入列表快照实体
 */
public class ScanEntity {

    public String barcode;
    public String trackingNo;
    public boolean checked = false;

}
