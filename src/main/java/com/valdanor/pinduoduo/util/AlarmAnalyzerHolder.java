/*
 * Lazily creates one shared IAlarmAnalyzer from analyzerClass on the first getAnalyzer call. It
 * falls back to an analyzer that does nothing when no class is set or the class cannot be
 * instantiated.
 */
package com.valdanor.pinduoduo.util;

import android.content.Intent;

public class AlarmAnalyzerHolder {
    private static Class<? extends IAlarmAnalyzer> analyzerClass;
    private static volatile IAlarmAnalyzer analyzer;

    private AlarmAnalyzerHolder() {
    }

    public static IAlarmAnalyzer getAnalyzer() {
        // Double-checked locking on the volatile field; the first result, including the fallback,
        // is kept for every later call.
        if (analyzer == null) {
            synchronized (AlarmAnalyzerHolder.class) {
                if (analyzer == null) {
                    analyzer = createAnalyzer(analyzerClass);
                }
            }
        }
        return analyzer;
    }

    /**
     * newInstance needs an accessible no-argument constructor. Any failure is printed and
     * swallowed, which leads to the no-op fallback.
     */
    private static IAlarmAnalyzer createAnalyzer(Class<? extends IAlarmAnalyzer> alarmClass) {
        IAlarmAnalyzer analyzer = null;
        if (alarmClass != null) {
            try {
                analyzer = alarmClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (analyzer == null) {
            analyzer = (intent, scene) -> ignoreAlarm(intent, scene);
        }
        return analyzer;
    }

    private static void ignoreAlarm(Intent intent, int scene) {

    }
}
