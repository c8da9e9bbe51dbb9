package com.valdanor.pinduoduo.safemode;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.valdanor.core.log.Logger;

/**
 * Runs the safe mode fix through SafeModeProvider: mode 1 clears the caches, mode 2 (no new apk
 * can be fetched here) clears the caches and the user data.
 */
public class FixManager {
    private static final String TAG = "PDD.FixManager";
    private static final FixManager INSTANCE = new FixManager();

    private int mode = 1;

    public static FixManager getInstance() {
        return INSTANCE;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void init() {
        SafeModeProvider.initUri(null);
        Logger.i(TAG, "init mode " + mode);
    }

    public void prepareFix() {
        SafeModeManager.getInstance().clearCleaned();
    }

    /**
     * Asks the provider to clean; it cleans in the background and marks SafeModeManager when
     * done.
     */
    public void startFix(Context context, int mode, FixOptions options) {
        this.mode = mode;
        String path = mode == 2 ? "b" : "a";
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".SafeModeProvider/" + path);
        try {
            context.getContentResolver().insert(uri, new ContentValues());
        } catch (Exception e) {
            Logger.e(TAG, "startFix " + uri, e);
        }
    }

    public void finishFix(Context context, int mode) {
        Logger.i(TAG, "finishFix mode " + mode + ", cleaned " + SafeModeManager.getInstance().isCleaned(mode));
        SafeModeManager.getInstance().exitSafeMode(context);
    }
}
