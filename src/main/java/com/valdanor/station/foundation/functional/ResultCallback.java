package com.valdanor.station.foundation.functional;

/**
 * The same one-argument callback as {@link com.valdanor.station.functional.ResultCallback},
 * under the package these callers import.
 */
public interface ResultCallback<T> extends com.valdanor.station.functional.ResultCallback<T> {
}
