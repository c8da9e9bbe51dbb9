/*
 * Filter option that adds an integer value to the inherited string fields.
 */
package com.valdanor.station.station_packet.entity;

/**
 * 筛选项
 */
public class FilterValueEntity extends FilterStringEntity {
    public int value;

    public FilterValueEntity(int value) {
        this.value = value;
    }
}
