/*
 * Contract for a checker that returns device setting states as a map from setting name to integer
 * status; its two source-only annotations have no members.
 */
package com.valdanor.pinduoduo.permission.checker;

import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public interface ISettingChecker {
    @Retention(RetentionPolicy.SOURCE)
    static @interface SettingName {
    }

    @Retention(RetentionPolicy.SOURCE)
    static @interface SettingStatus {
    }

    Map<String, Integer> getSettingStatuses(Context context);
}
