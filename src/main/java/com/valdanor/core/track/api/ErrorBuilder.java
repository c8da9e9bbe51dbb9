/*
 * Builds an error report one call at a time: each setter returns the builder so calls can be
 * chained, and report() sends what was set. The default methods only forward to the nine abstract
 * ones. An implementation therefore supplies those nine and gets every alias with them.
 */
package com.valdanor.core.track.api;

import android.content.Context;

import java.util.Map;

public interface ErrorBuilder {

  ErrorBuilder setTag(String tag);

  ErrorBuilder setContext(Context context);

  ErrorBuilder setErrorType(int type);

  ErrorBuilder setLevel(int level);

  ErrorBuilder setMessage(String message);

  ErrorBuilder setExtras(Map<String, String> extras);

  ErrorBuilder putExtra(String key, String value);

  ErrorBuilder setDetail(String detailMessage);

  void report();

  // The same calls under the other names the callers use (the module goes in setLevel and the
  // error code in setErrorType, as the implementations read them).

  default ErrorBuilder module(int module) {
    return setLevel(module);
  }

  default ErrorBuilder errorCode(int errorCode) {
    return setErrorType(errorCode);
  }

  default ErrorBuilder code(int errorCode) {
    return setErrorType(errorCode);
  }

  default ErrorBuilder msg(String message) {
    return setMessage(message);
  }

  default ErrorBuilder errorMsg(String message) {
    return setMessage(message);
  }

  default ErrorBuilder payload(Map<String, String> extras) {
    return setExtras(extras);
  }

  /**
   * The map form forwards to setExtras and the single-pair form to putExtra; how the two combine
   * is up to the implementation.
   */
  default ErrorBuilder payload(String key, String value) {
    return putExtra(key, value);
  }

  default ErrorBuilder context(Context context) {
    return setContext(context);
  }

  default ErrorBuilder detail(String detailMessage) {
    return setDetail(detailMessage);
  }

  /**
   * Ends a chain exactly as report() does.
   */
  default void track() {
    report();
  }
}
