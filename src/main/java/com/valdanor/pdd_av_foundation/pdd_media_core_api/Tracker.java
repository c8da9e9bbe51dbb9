package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.os.Bundle;

import java.util.Map;

/**
 * The host's report channel that TrackerToolShell forwards to; its class is set in
 * ShellClasses.trackerClass.
 */
public interface Tracker {
    void reportEvent(long event, Map<String, String> tags, Map<String, Float> fields);

    void reportTimer(long event, Map<String, String> tags, Map<String, Float> fields);

    void reportValues(long event, Map<String, String> tags, Map<String, Long> longFields, Map<String, Float> floatFields);

    void reportStrings(long event, Map<String, String> tags, Map<String, String> stringFields, Map<String, Float> floatFields);

    void reportCode(int code, String detail);

    void reportThrowable(Throwable throwable);

    void reportMessage(String message);

    void reportBundle(Bundle bundle);
}
