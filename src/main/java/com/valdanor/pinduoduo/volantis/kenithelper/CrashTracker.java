package com.valdanor.pinduoduo.volantis.kenithelper;

import android.content.Context;

import com.valdanor.core.log.Logger;

import xmg.mobilebase.kenit.entry.ApplicationLike;
import xmg.mobilebase.kenit.loader.shareutil.KenitSpUtils;

/**
 * Counts the app's crashes while a patch is loaded; after MAX_CRASH_COUNT of them the patch is
 * dropped, so that a bad patch cannot keep the app from starting.
 */
class CrashTracker {
    private static final String TAG = "Kenit.CrashTracker";
    private static final String KEY_CRASH_COUNT = "patch_crash_count";
    static final int MAX_CRASH_COUNT = 3;

    private static Context context() {
        ApplicationLike app = KenitHelper.getApplicationLike();
        return app == null ? null : app.getApplication();
    }

    /**
     * Adds one to the crash count of the loaded patch; nothing is counted without a loaded patch.
     */
    static void markCrash() {
        Context context = context();
        if (context == null || !KenitHelper.isApplySuccess()) {
            return;
        }
        long count = KenitSpUtils.getLong(context, KEY_CRASH_COUNT, 0L) + 1;
        KenitSpUtils.putLong(context, KEY_CRASH_COUNT, count);
        Logger.i(TAG, "crash with patch loaded, count: %d", count);
    }

    static void handleCrash(Throwable e) {
        Context context = context();
        if (context == null || !KenitHelper.isApplySuccess()) {
            return;
        }
        if (KenitSpUtils.getLong(context, KEY_CRASH_COUNT, 0L) >= MAX_CRASH_COUNT) {
            Logger.e(TAG, "patch crashed too often, clean it, last: %s", String.valueOf(e));
            KenitSpUtils.putLong(context, KEY_CRASH_COUNT, 0L);
            KenitHelper.cleanPatch(context);
        }
    }
}
