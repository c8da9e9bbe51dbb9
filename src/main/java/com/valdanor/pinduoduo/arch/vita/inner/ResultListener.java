/*
 * Receives each ProcessResult that the downloader produces, one callback per result.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import com.valdanor.pinduoduo.arch.vita.inner.result.ProcessResult;

public interface ResultListener {
    void onResult(ProcessResult result);
}
