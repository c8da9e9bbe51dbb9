package com.valdanor.pdd_av_foundation.pdd_media_core_api;

/**
 * The host's answer to a compat apply/revoke or a session start: whether it succeeded, and what
 * came with it.
 */
public interface ApiMarker {
    void onResult(boolean success, Object extra);
}
