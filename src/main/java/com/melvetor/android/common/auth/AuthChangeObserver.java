/*
 * Watches account change notifications and, when the changed URI names the account, reloads the
 * user cache in this process through PDDUser.syncCache(true).
 */
package com.melvetor.android.common.auth;

import android.app.PddActivityThread;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

public class AuthChangeObserver extends ContentObserver {
    public AuthChangeObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Logger.i("Pdd.AuthObserver", "onChange " + uri);
        if (uri != null) {
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path)) {
                path = SafeOperations.safeSubstring(path, 1);
            }

            if (NullSafeOps.safeStringEquals("a", path)) {
                Logger.i("Pdd.AuthObserver", PddActivityThread.currentProcessName() + " onChange pddid ");
            } else if (NullSafeOps.safeStringEquals("b", path)) {
                PDDUser.syncCache(true);
                Logger.i("Pdd.AuthObserver", PddActivityThread.currentProcessName() + " onChange account ");
            }
        }
    }
}
