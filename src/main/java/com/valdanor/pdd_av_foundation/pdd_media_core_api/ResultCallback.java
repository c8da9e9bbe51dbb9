/*
 * Receives either a string-list result or a cancellation, each tagged with a token.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import java.util.List;

public interface ResultCallback {
    interface CallbackToken {
    }
    void onResult(CallbackToken token, List<String> result);

    void onCancel(CallbackToken token);
}
