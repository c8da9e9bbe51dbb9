/*
 * Delivers fetched bytes, and onComplete also carries the exception.
 */
package com.valdanor.basiccomponent.cdn;

public interface DataCallback {

  void onSuccess(byte[] data);

  void onComplete(byte[] data, Exception e);
}
