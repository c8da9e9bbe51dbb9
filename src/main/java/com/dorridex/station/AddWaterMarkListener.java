/*
 * Callback receiving image bytes plus width, height and format values.
 */
package com.dorridex.station;

public interface AddWaterMarkListener {
    void onAdd(byte[] data, int width, int height, int format);
}
