package com.valdanor.core.track.api;

import android.content.Context;

import java.util.Map;

/**
 * Fluent builder for an error report. Nothing is sent until report() is called, so each setter
 * only records a value on the builder.
 */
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
}
