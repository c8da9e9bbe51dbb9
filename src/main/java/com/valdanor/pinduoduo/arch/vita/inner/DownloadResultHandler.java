/*
 * Contract for a stage that consumes process results and accepts a ResultListener for its own
 * results.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.pinduoduo.arch.vita.inner.result.ProcessResult;

public interface DownloadResultHandler {

    void onProcessResult(ProcessResult processResult);

    boolean isHandled(ResultListener resultListener);
}
