package com.valdanor.pinduoduo.safemode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.valdanor.core.log.Logger;

/**
 * Counts starts that did not live through their first seconds (a crash, or a kill, while
 * starting). After MAX_START_CRASHES of them in a row the next start opens SafeModeActivity
 * instead of the app. The count is kept in SharedPreferences, written at once, so it outlives
 * the crash.
 */
public class SafeModeManager {
    private static final String TAG = "PDD.SafeModeManager";
    static final String PREFS_NAME = "pdd_safe_mode";
    private static final String KEY_START_COUNT = "unfinished_start_count";
    /**
     * Starts in a row that crashed before safe mode opens.
     */
    static final int MAX_START_CRASHES = 3;
    /**
     * A start still alive after this long counts as a good one.
     */
    static final long START_OK_MS = 10000L;

    private static final String SAFE_MODE_ACTIVITY = "com.valdanor.pinduoduo.safemode.SafeModeActivity";

    private static final SafeModeManager INSTANCE = new SafeModeManager();

    private volatile int cleanedTypes;

    public static SafeModeManager getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Call first thing in a start. Returns true when safe mode was opened instead; the start
     * should then go no further.
     */
    public boolean onAppStart(final Context context) {
        int count = prefs(context).getInt(KEY_START_COUNT, 0);
        if (count >= MAX_START_CRASHES) {
            Logger.i(TAG, "start crashed " + count + " times in a row, opening safe mode");
            Intent intent = new Intent();
            intent.setClassName(context, SAFE_MODE_ACTIVITY);
            intent.putExtra("pdd_safe_mode_", 1);
            intent.putExtra("app_name", String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        prefs(context).edit().putInt(KEY_START_COUNT, count + 1).commit();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                markStartSucceeded(context);
            }
        }, START_OK_MS);
        return false;
    }

    /**
     * The start got through: the count starts over.
     */
    public void markStartSucceeded(Context context) {
        prefs(context).edit().putInt(KEY_START_COUNT, 0).apply();
    }

    /**
     * Leaves safe mode (fixed or declined): the count starts over and the app opens.
     */
    public void exitSafeMode(Context context) {
        prefs(context).edit().putInt(KEY_START_COUNT, 0).commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launch);
        }
    }

    /**
     * A clean of the given type (1 cache, 2 user data) has finished.
     */
    public void markCleaned(int type) {
        cleanedTypes |= type;
    }

    public boolean isCleaned(int type) {
        return (cleanedTypes & type) == type;
    }

    void clearCleaned() {
        cleanedTypes = 0;
    }
}
