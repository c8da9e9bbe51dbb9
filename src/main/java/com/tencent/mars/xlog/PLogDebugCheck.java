/*
 * Checks log tags and keeps a level-dependent CAPACITY value. check throws
 * IllegalArgumentException for a tag containing '[' or ']', but only while PLog.isDebug is true;
 * otherwise it does nothing.
 */
package com.tencent.mars.xlog;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

public class PLogDebugCheck {

    private final boolean isDebugOrTestEnv;
    private final Context context;
    /**
     * Stays at 3000, the debug value, until setLevel is called.
     */
    private int CAPACITY = 3000;
    private int CAPACITY_INFO = 1200;
    private int CAPACITY_DEBUG = 3000;
    private int CAPACITY_VERVOSE = 6000;

    private int WITHIN_TIME = 300;
    private int TAG_CHACK_THRESHOLD = 90;

    private int logCnt = 0;
    private long lastClearTime = 0;

    private HashMap<String, Integer> tagMap = new HashMap<>();

    public PLogDebugCheck(Context context, boolean isDebugOrTestEnv) {
        this.context = context;
        this.isDebugOrTestEnv = isDebugOrTestEnv;
    }

    private void checkDetail(String tag, String message) {
    }

    private void checkFunnel(String tag, String message) {
        if (lastClearTime == 0) {
            if (logCnt == 300) {
                lastClearTime = SystemClock.elapsedRealtime();
                logCnt = 0;
            }
            return;
        }
        if (logCnt < CAPACITY) {
            return;
        } else if (logCnt > CAPACITY + 100) {
            checkDetail(tag, message);
        } else {
            tagMap.clear();
        }
        long now = SystemClock.elapsedRealtime();
        long timeDelta = now - lastClearTime;
        long deltaSec = timeDelta / 1000;
        if (deltaSec < 10) {
            return;
        }
        // drain the counter proportionally to the elapsed seconds
        logCnt -= deltaSec * CAPACITY / WITHIN_TIME;
        Log.w("Pdd.PLogDebugCheck", String.format("checkFunnel after logCnt:%d", logCnt));
        lastClearTime = now;
        if (logCnt <= 0) {
            logCnt = 0;
            tagMap.clear();
        }
    }

    protected void check(String tag, String message) {
        if (PLog.isDebug) {
            // A null tag throws NullPointerException here when debug checks are on.
            if (tag.contains("[") || tag.contains("]")) {
                throw new IllegalArgumentException("Please don't put ']' and '[' into log Tag: " + tag);
            }
        }
    }

    protected void setLevel(int level) {
        // Level 0 or any negative level gives 6000, level 1 gives 3000, and level 2 or higher
        // gives 1200.
        if (level < 1) {
            CAPACITY = CAPACITY_VERVOSE;
        } else if (level == 1) {
            CAPACITY = CAPACITY_DEBUG;
        } else {
            CAPACITY = CAPACITY_INFO;
        }
    }
}
