/*
 * Receives load start and end messages keyed by load id.
 */
package com.bumptech.glide.monitor;

public interface TimingListener {

    void onLoadStart(long loadId, final String message);

    void onLoadEnd(long loadId,final String message);

}
