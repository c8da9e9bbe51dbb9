/*
 * Callback for one upload, receiving either a typed response or an error code and message.
 */
package com.valdanor.station.biztools.image;

public interface UploadResultListener<T> {
  void onSuccess(T response);
  void onError(int code, String msg);
}
