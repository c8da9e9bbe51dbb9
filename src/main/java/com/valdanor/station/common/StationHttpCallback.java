package com.valdanor.station.common;

/**
 * The station request callback ({@link JsonCallback}) under the name these callers use.
 */
public abstract class StationHttpCallback<T> extends JsonCallback<T> {
}
