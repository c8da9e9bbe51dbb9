package com.valdanor.station.base.util;

/**
 * The same one-argument callback as {@link com.valdanor.station.functional.ResultCallback},
 * under the package these callers import.
 */
public interface ResultCallback<T> extends com.valdanor.station.functional.ResultCallback<T> {
}
