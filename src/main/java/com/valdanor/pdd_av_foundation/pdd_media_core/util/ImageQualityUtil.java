/*
 * Owns one native SDK handle, where 0 means none, and wraps its creation, its release and quality
 * detection. All three public methods are synchronized, so on one instance they never run at the
 * same time.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;

public class ImageQualityUtil {
  private long sdkHandle;
  private boolean libLoaded;

  private native void _releasePaiSDK(long sdkHandle);
  private native long _createPaiSDK(String modelPath);
  private native int _detectImageQuality(long sdkHandle, int stride, int channel, int type, byte[] data, int length, int limit);

  /**
   * Retries the library load until one succeeds, creates a handle only when none exists, and
   * reports whether a handle exists, so repeated calls reuse the first handle.
   */
  public synchronized boolean init(String modelPath) {
    if (! this.libLoaded ) {
      this.libLoaded = TronApi.loadTronLib();
    }
    if (this.libLoaded && this.sdkHandle == 0L) {
      this.sdkHandle = _createPaiSDK(modelPath);
    }

    return this.sdkHandle != 0L;
  }

  public synchronized void release() {
    if (this.sdkHandle != 0L) {
      _releasePaiSDK(this.sdkHandle);
      // Zeroing makes a second release do nothing, and makes detectQuality return -1 until init
      // runs again.
      this.sdkHandle = 0L;
    }
  }

  public synchronized int detectQuality(int stride, int channel, int type, byte[] data, int length, int limit) {
    if (this.sdkHandle == 0L) {
      return -1;
    }
    return _detectImageQuality(this.sdkHandle, stride, channel, type, data, length, limit);
  }
}
