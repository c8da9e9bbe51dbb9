/*
 * Records which method ids the patch covers and loads the patch lazily on the first call for one
 * of them. prepare reads the entry names in a patch directory, and parseEntry turns them into a
 * version and a bit set of ids. getPatch checks that set, triggers PatchPreloader once, then asks
 * ApplyHelper for the invoker. replacePatch adopts the set of a newly applied ApplyHelper.
 */
package com.android.efix.load;

import android.content.Context;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.EfixLogger;
import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchMethodInvoker;
import com.android.efix.PatchRunningInfo;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.io.File;
import java.util.BitSet;

public class PatchConfig {

    private BitSet loadedPatches;
    private boolean initialized;
    private volatile boolean efixLoaded;
    private Context appContext;
    private int patchVersion = -1;
    private static volatile PatchConfig instance;

    private PatchConfig() {
    }

    public static PatchConfig getInstance() {
        // Double-checked locking; the volatile field makes the published instance visible to other
        // threads.
        if (instance == null) {
            synchronized (PatchConfig.class) {
                if (instance == null) {
                    instance = new PatchConfig();
                }
            }
        }

        return instance;
    }

    /**
     * Example: "12_g3_40_5_7" gives patch version 12, PatchRunningInfo.GRAY_VERSION_CODE "g3", and
     * a bit set sized 42 with bit 40 set, then bits 5 and 7. Only the first name with more than
     * two parts sets the version; later names add only the ids from their fourth part on.
     * Non-numeric parts throw NumberFormatException, which prepare catches.
     */
    private void parseEntry(String name) {
        EfixLogger.infoFormat("Efix.DelayLoadMgr", "parse: %s.", name);
        String[] versionParts = name.split("_");
        if (versionParts.length > 2) {
            if (loadedPatches == null) {
                patchVersion = Integer.parseInt(versionParts[0]);
                PatchRunningInfo.GRAY_VERSION_CODE = versionParts[1];

                int maxMethodId = Integer.parseInt(versionParts[2]);
                loadedPatches = new BitSet(maxMethodId + 2);
                loadedPatches.set(maxMethodId);
            }

            for (int i = 3; i < versionParts.length; ++i) {
                loadedPatches.set(Integer.parseInt(versionParts[i]));
            }
        }
    }

    public boolean hasPatch() {
        return loadedPatches != null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void replacePatch(ApplyHelper applyHelper, long v) {
        efixLoaded = true;
        initialized = true;
        // Keeps any context captured earlier by prepare and only fills it when none is set.
        if (appContext == null) {
            appContext = NewBaseApplication.getContext();
        }

        if (loadedPatches == null) {
            EfixLogger.info("Efix.DelayLoadMgr", "has no patch before");
       } else {
            EfixLogger.info("Efix.DelayLoadMgr", "old patch replace by new hot patch");
        }

        // The new set fully replaces the old one, so ids patched only by the old patch no longer
        // match.
        loadedPatches = applyHelper.getMethodIdBits();

    }

    public boolean prepare(Context context, File dir) {
        initialized = true;
        this.appContext = context;
        boolean success = false;
        try {
            EfixUtils.getProcessName(context);
            String[] sub = dir.list();
            if (sub != null) {
                for (String name : sub) {
                    parseEntry(name);
                }
            }

            // Needs a parsed name and a positive version; an empty directory, or a path that is
            // not a directory, gives false.
            success = loadedPatches != null && patchVersion > 0;
        } catch (Exception e) {
            EfixLogger.errorFormat("Efix.DelayLoadMgr", "prepare exception %s", e.getMessage());
        }

        // On success the build number, patch info and proxy mode 4 are set; the result is recorded
        // in LoadStats either way.
        if (success) {
            PatchRunningInfo.REAl_INTERNAL_VERSION = AppBuildConfig.buildNumber;
            EfixUtils.setPatchInfo("efix", patchVersion);
            EfixPatchProxy.setMode(4);
        }

        LoadStats.INSTANCE.prepareResult = success;
        EfixLogger.infoFormat("Efix.DelayLoadMgr", "prepare result: %s.", success);
        return success;
    }

    public PatchMethodInvoker getPatch(int methodId) {
        PatchMethodInvoker ret = null;
        // Reads the field once, so a concurrent replacePatch cannot swap the set between the null
        // check and get.
        BitSet loadedPatches = this.loadedPatches;
        if (loadedPatches != null && loadedPatches.get(methodId)) {
            if (efixLoaded) {
                ret = ApplyHelper.getPatch(methodId);
            } else {
                EfixLogger.info("Efix.DelayLoadMgr", "call efix load");
                // On the first hit for a patched id the patch is loaded before ApplyHelper is
                // asked, and efixLoaded keeps later calls from loading it again.
                PatchPreloader.preloadPatch(appContext);
                efixLoaded = true;
                ret = ApplyHelper.getPatch(methodId);
            }
        }

        return ret;
    }
}
