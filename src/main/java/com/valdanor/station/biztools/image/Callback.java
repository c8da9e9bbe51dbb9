/*
 * Single-method listener through which a result of type T is passed back to the caller.
 */
package com.valdanor.station.biztools.image;

public interface Callback<T> {
    void onCallback(T val);
}
