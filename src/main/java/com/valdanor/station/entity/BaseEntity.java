package com.valdanor.station.entity;

/**
 * The station's response envelope (success, error code and message), {@link StationBaseHttpEntity},
 * under the name these entities extend.
 */
public class BaseEntity extends StationBaseHttpEntity {
}
