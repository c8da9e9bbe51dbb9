/*
 * A process-wide PatchManager holds the application Context and decides when patch handling ends
 * by killing the app's processes. dispatchStep does nothing unless setEnabled(true) was called and
 * the step passed in equals the one stored by setExpectedStep, so callers must configure both
 * first. Step 2 kills at once; step 3 builds a KenitRestartDialog builder whose confirm callback
 * kills. killAllProcesses acts only when cleanPending or the static forceKillFlag is set.
 */
package com.valdanor.pinduoduo.volantis.patch2;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Process;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.pinduoduo.volantis.kenithelper.util.KenitRestartDialog;

import xmg.mobilebase.kenit.loader.shareutil.ShareKenitInternals;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class PatchManager {
    private final Context context;
    /**
     * Static and public, so it is shared by every caller and can be written either directly or
     * through setForceKillFlag.
     */
    public static boolean forceKillFlag = false;
    private static boolean cleanPending = false;
    private boolean enabled;
    private int expectedStep;

    /**
     * Runs once, on the first getInstance call, so the Application must exist by then.
     */
    private PatchManager() {
        context = PddActivityThread.getApplication();
    }
    public static PatchManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void savePatchInfo(String patchInfo) {
        Logger.i("Upgrade.PatchManager",
                "[onPatchReceived] patch.info save patch: %s", patchInfo);

        KenitHelper.savePatchInfo(context, patchInfo);
    }

    public void setForceKillFlag(boolean flag) {
        forceKillFlag = flag;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExpectedStep(int expectedStep) {
        this.expectedStep = expectedStep;
    }

    public void dispatchStep(int step) {
        if (!enabled) {
            return;
        }

        // A step that does not match is dropped, not queued; e.g. expectedStep 3 with step 2 does
        // nothing, even when enabled.
        if (step != expectedStep) {
            return;
        }

        switch (step) {
            case 0:
            case 1:
                break;
            case 2:
                killAllProcesses();
                break;
            case 3:
                // Killing is deferred to onConfirm; constructing the builder itself kills nothing.
                new KenitRestartDialog.Builder(context, new KenitRestartDialog.Builder.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        PatchManager.this.killAllProcesses();
                    }
                });
                break;
            default:
                break;
        }
    }

    public void killAllProcesses() {
        // With neither flag set this method is a no-op.
        if (cleanPending || forceKillFlag) {
            if (cleanPending) {
                KenitHelper.cleanPatch(context);
            }

            // Other processes go first, because killing our own pid ends this code.
            ShareKenitInternals.killAllOtherProcess(context);
            SensitiveApiGuard.killProcess(Process.myPid());
        }
    }

    /**
     * The JVM initializes this holder class lazily and thread-safely on first access, which gives
     * a single instance without locking.
     */
    private static class InstanceHolder {
        private static final PatchManager INSTANCE = new PatchManager();
    }
}
