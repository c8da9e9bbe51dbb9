/*
 * Receives an alarm Intent with an int scene code; AlarmScene declares no members.
 */
package com.valdanor.pinduoduo.util;

import android.content.Intent;

public interface IAlarmAnalyzer {

    public @interface AlarmScene {
    }

    void onAlarmReceived(Intent intent, int scene);
}
