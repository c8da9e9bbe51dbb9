package com.valdanor.pinduoduo.volantis.kenithelper;

import android.content.Context;
import android.content.Intent;

import com.valdanor.core.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import xmg.mobilebase.kenit.entry.ApplicationLike;
import xmg.mobilebase.kenit.lib.reporter.LoadReporter;
import xmg.mobilebase.kenit.lib.reporter.PatchReporter;
import xmg.mobilebase.kenit.loader.KenitLoader;

/**
 * The app's access to the kenit whole-app patch: set up once from the application, then asked how
 * the patch loaded at start (from the loader's result intent) and told to save or drop a patch.
 * The patch lives as patch.info in the app's "kenit" folder, where KenitLoader looks for it.
 */
public class KenitHelper {
    private static final String TAG = "Upgrade.KenitHelper";

    private static ApplicationLike applicationLike;
    private static LoadReporter loadReporter;
    private static PatchReporter patchReporter;
    private static Callback callback;
    private static boolean enabled;
    private static long appStartMillis;
    private static long localStartMillis;
    private static final List<String> abis = new ArrayList<>();

    /**
     * Told when a saved patch is dropped again.
     */
    public interface Callback {
        void onPatchCleaned(Context context);
    }

    public static final class Builder {
        private final ApplicationLike app;
        private boolean enabled;
        private LoadReporter loadReporter;
        private PatchReporter patchReporter;

        Builder(ApplicationLike app) {
            this.app = app;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setLoadReporter(LoadReporter loadReporter) {
            this.loadReporter = loadReporter;
            return this;
        }

        public Builder setPatchReporter(PatchReporter patchReporter) {
            this.patchReporter = patchReporter;
            return this;
        }

        public void install() {
            applicationLike = app;
            KenitHelper.enabled = enabled;
            KenitHelper.loadReporter = loadReporter;
            KenitHelper.patchReporter = new KenitPatchListener(app.getApplication(), patchReporter);
            Logger.i(TAG, "install, enabled: %s, apply code: %s", enabled, getApplyCode());
        }
    }

    public static Builder builder(ApplicationLike applicationLike) {
        return new Builder(applicationLike);
    }

    public static void registerAbi(ApplicationLike applicationLike, String abi) {
        synchronized (abis) {
            if (!abis.contains(abi)) {
                abis.add(abi);
            }
        }
    }

    public static ApplicationLike getApplicationLike() {
        return applicationLike;
    }

    public static ApplicationLike getKenitInstance() {
        return applicationLike;
    }

    public static void setCallback(Callback cb) {
        callback = cb;
    }

    public static void setAppStartMillis(long millis) {
        appStartMillis = millis;
    }

    public static void setLocalStartMillis(long millis) {
        localStartMillis = millis;
    }

    private static Intent resultIntent() {
        return applicationLike == null ? null : applicationLike.getTinkerResultIntent();
    }

    /**
     * The loader's return code for this start; disabled when the loader did not run.
     */
    public static int getApplyCode() {
        Intent intent = resultIntent();
        return intent == null ? KenitLoader.LOAD_DISABLED : intent.getIntExtra(KenitLoader.INTENT_RETURN_CODE, KenitLoader.LOAD_DISABLED);
    }

    public static int getLoadErrorCode() {
        return getApplyCode();
    }

    public static boolean isApplySuccess() {
        return enabled && getApplyCode() == KenitLoader.LOAD_OK;
    }

    public static long getLoadStartTime() {
        return applicationLike == null ? 0L : applicationLike.getApplicationStartElapsedTime();
    }

    public static long getLoadEndTime() {
        Intent intent = resultIntent();
        long cost = intent == null ? 0L : intent.getLongExtra(KenitLoader.INTENT_PATCH_COST_TIME, 0L);
        return getLoadStartTime() + cost;
    }

    private static File kenitDir(Context context) {
        return new File(context.getApplicationInfo().dataDir, "kenit");
    }

    /**
     * The md5 of the saved patch.info, or "" when no patch is saved.
     */
    public static String getPatchFileMd5() {
        if (applicationLike == null) {
            return "";
        }
        File info = new File(kenitDir(applicationLike.getApplication()), "patch.info");
        if (!info.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(info)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md5.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.e(TAG, "read patch md5 failed", e);
            return "";
        }
    }

    /**
     * True when the saved patch was compiled ahead of time (its odex folder exists).
     */
    public static boolean hasDex2oat() {
        return applicationLike != null && new File(kenitDir(applicationLike.getApplication()), "odex").isDirectory();
    }

    public static void savePatchInfo(Context context, String patchInfo) {
        File dir = kenitDir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.e(TAG, "cannot create %s", dir);
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "patch.info"))) {
            out.write(patchInfo == null ? new byte[0] : patchInfo.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.e(TAG, "save patch.info failed", e);
        }
    }

    /**
     * A patch step reported by the download (its check point); the patch is applied on the next
     * start by the loader.
     */
    public static void handlePatchDownload(Context context, String checkPoint) {
        Logger.i(TAG, "patch download check point: %s, patch saved: %s", checkPoint,
                new File(kenitDir(context), "patch.info").isFile());
    }

    public static void handleRollBackPatch(Context context) {
        Logger.i(TAG, "roll back patch");
        cleanPatch(context);
    }

    public static void cleanPatch(Context context) {
        File[] files = kenitDir(context).listFiles();
        if (files != null) {
            for (File f : files) {
                deleteRecursively(f);
            }
        }
        Callback cb = callback;
        if (cb != null) {
            cb.onPatchCleaned(context);
        }
    }

    public static void resetKenit(Context context) {
        cleanPatch(context);
    }

    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursively(c);
            }
        }
        f.delete();
    }
}
