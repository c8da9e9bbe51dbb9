/*
 * Reads boolean switches by key. Each method defaults to true for keys in its own set and to false
 * for any other key. Flow-control and notify-live flags come from AbTest; record-error flags come
 * from a RemoteConfig string parsed with SafeCalls.parseBooleanSafely.
 */
package com.valdanor.pdd_av_foundation.androidcamera.util;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FeatureFlags {
    /**
     * Keys listed here default to enabled in isFlowControlEnabled; an unlisted key defaults to
     * disabled.
     */
    private static Set<String> flowControlKeys = new HashSet<>(
            Arrays.asList("ab_wait_gl_thread_destroy_6650")
    );

    private static Set<String> recordErrorKeys = new HashSet<>(
            Arrays.asList("ab_ignore_short_time_record_error_67300"
            ));

    private static Set<String> notifyLiveKeys = new HashSet<>(
            Arrays.asList(
                    "ab_enable_notify_live_68900"
            )
    );

    public static boolean isFlowControlEnabled(String key){
        if (flowControlKeys.contains(key)) {
            return AbTest.instance().isFlowControl(key, true);
        }

        return AbTest.instance().isFlowControl(key, false);
    }

    public static boolean isNotifyLiveEnabled(String key){
       if (notifyLiveKeys.contains(key)) {
            return AbTest.isTrue(key, true);
        }
        return AbTest.isTrue(key, false);
    }

    public static boolean isRecordErrorIgnored(String key){
        if(recordErrorKeys.contains(key)){
            // The default is passed as the string "true" or "false" because the config value is a
            // string that is parsed afterwards.
            return SafeCalls.parseBooleanSafely(RemoteConfig.getInstance().getStringOrDefault(key, "true"));
        }
        return SafeCalls.parseBooleanSafely(RemoteConfig.getInstance().getStringOrDefault(key, "false"));
    }

}
