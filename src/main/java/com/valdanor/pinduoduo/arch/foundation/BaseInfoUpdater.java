/*
 * Declares a chainable hook that builds a replacement OkHttpClient from the current one.
 */
package com.valdanor.pinduoduo.arch.foundation;

import com.valdanor.pinduoduo.arch.foundation.function.Function;

import okhttp3.OkHttpClient;

public interface BaseInfoUpdater {
    BaseInfoUpdater allClient(Function<OkHttpClient, OkHttpClient> newOldClient);
}
