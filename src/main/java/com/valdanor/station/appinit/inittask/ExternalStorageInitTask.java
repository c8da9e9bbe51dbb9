/*
 * Configures FileAccessGuard at app creation with the context, an enable policy and a path
 * checker. The guard is on unless the PDA build has ab_fix_external_pda_52801 on, or
 * AbUtils.isDelDefensorAbandon() is true. Each method except checkMedia may first return early
 * with a value taken from a preceding call's result.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.core.ab.AbTest;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.uikit.util.AbUtils;

import xmg.mobilebase.filemanager.FileAccessGuard;
import xmg.mobilebase.filemanager.PathChecker;

public class ExternalStorageInitTask implements AppCreateCallback {
    @Override
    public void onAppCreate(Application application) {
        // hotfix patch hook
        if (com.android.efix.g.d(application, this, 3).a) {
            return;
        }
        FileAccessGuard.getInstance().setContext(application);
        FileAccessGuard.getInstance().setPolicy(new FileAccessGuard.Policy() {
            @Override
            public boolean isEnabled() {
                com.android.efix.h patchResult = com.android.efix.g.c(this, 1);
                if (patchResult.a) {
                    return (Boolean) patchResult.b;
                }
                // The PDA switch takes precedence and forces false. Otherwise the result is the
                // negation of isDelDefensorAbandon. For example, a phone build with
                // isDelDefensorAbandon false gives true.
                return AppInfo.isPda() && AbTest.isTrue("ab_fix_external_pda_52801", true) ? false : !AbUtils.isDelDefensorAbandon();
            }
        });
        FileAccessGuard.getInstance().setPathChecker(new PathChecker() {
            @Override
            public boolean checkMedia(String path) {
                // Media paths are never reported by this checker.
                return false;
            }

            @Override
            public boolean checkPath(String path) {
                com.android.efix.h patchResult = com.android.efix.g.d(path, this, 5);
                if (patchResult.a) {
                    return (Boolean) patchResult.b;
                }
                // The path is not examined. The result depends only on build type and the AB
                // switch, the same condition that turns the policy off on PDA.
                return AppInfo.isPda() && AbTest.isTrue("ab_fix_external_pda_52801", true);
            }
        });
    }
}
