package com.valdanor.pdd_av_foundation.pdd_media_core_api;

/**
 * Empty marker interface with no members.
 */
public interface ApiMarker {
}
