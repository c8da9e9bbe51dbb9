/*
 * Cache stage of the script loader chain: it resolves the bundle's file, reads and validates it,
 * then either hands the script to the listener or passes the request to the parent loader. A valid
 * script is returned at once, while its md5 is checked later on an IO task that deletes the file
 * on mismatch, so the next load falls through to the parent. Calls to the parent are moved off the
 * main thread through LegoHost.runIo, with the listener wrapped in a CallbackWrapper on the
 * handler that JsLoader supplies.
 */
package com.valdanor.pinduoduo.lego.loader;

import android.content.Context;
import android.os.Looper;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_lego.v8.preload.LegoV8LoadManager;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.io.File;
import java.io.FileNotFoundException;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class CachedJsLoader extends BundleLoader {

    private PddHandler handler;

    CachedJsLoader(Context context, BundleLoader loader, PddHandler pddHandler) {
        super(context, loader);
        this.handler = pddHandler;
    }

    @Override
    public int getLoadType() {
        // Reported as loadType in every listener callback from this loader.
        return 2;
    }

    @Override
    public void load(String bundleName, JsLoader.LoadListener listener) {
        boolean readFileInWriteState;
        String script = null;
        long begin = System.currentTimeMillis();
        File file = resolveFile(bundleName);
        // && binds tighter than ||, so the block runs for a readable existing file, or for any
        // file state when there is no parent. With no parent the request cannot be forwarded, so
        // it must end here in onSuccess or onError.
        if (file != null && NullSafeOps.safeFileExists(file) && file.canRead() || parent == null) {
            String absolutePath = file != null ? file.getAbsolutePath() : null;
            LegoLog.info("LegoV8.Loader", "start CachedJSLoader readJsScriptFile : "
                + bundleName + " file: " + absolutePath);
            // When bundleCounts holds the bundle name (logged as fileInWrite), the read is skipped
            // and script stays null, which can never reach onSuccess because of the null check
            // below.
            readFileInWriteState = bundleCounts.containsKey(bundleName);
            if (!readFileInWriteState) {
                script = readScript(absolutePath, file);
            }
            LegoLog.info("LegoV8.Loader",
                    "end CachedJSLoader readJsScriptFile : " + bundleName + " script.length: " + (script == null ? "null" : NullSafeOps.safeStringLength(script)) + " fileInWrite:" + readFileInWriteState);
            boolean validScript = isValidScript(bundleName, script);
            cleanupFile(file, validScript);
            if (validScript) {
                // The copy is needed because script is reassigned above, so it is not effectively
                // final and the lambda cannot capture it.
                String checkedScript = script;
                LegoDependency.getHost().runIo("CachedJSLoader#bundle md5 check", () -> checkMd5(bundleName, checkedScript, file));
            }
            // Elapsed wall-clock milliseconds, narrowed to int for the listener.
            int cost = (int) (System.currentTimeMillis() - begin);
            if (validScript && script != null && listener != null) {
                listener.onSuccess(script, bundleName, getLoadType(), cost);
                return;
            } else if (parent != null) {
                callNextLoader(bundleName, listener);
                return;
            } else {
                if (listener != null) {
                    // With no parent, a missing or invalid script ends in onError carrying a
                    // FileNotFoundException and the elapsed cost.
                    listener.onError(bundleName, getLoadType(), cost, new FileNotFoundException("file not found in cache: " + bundleName));
                    return;
                }
                return;
            }
        }
        callNextLoader(bundleName, listener);
    }

    /**
     * Deletes a file only when it is both judged invalid and zero bytes long; an invalid file with
     * content is kept.
     */
    private void cleanupFile(File file, boolean valid) {
        // Illegal file detected, clean it.
        if (!valid && NullSafeOps.safeFileExists(file)
            && file.length() == 0) {
            SensitiveApiGuard.deleteFile(file);
        }
    }

    /**
     * A read-mode flag above zero selects LegoV8LoadManager.readFileByMode, where any Throwable is
     * swallowed and yields null. Zero or below uses the base readFile on the absolute path.
     */
    private String readScript(String absolutePath, File file) {
        String content = null;
        int abscheckMode = LegoAbFlags.getReadFileMode();
        if (abscheckMode > 0) {
            try {
                content = LegoV8LoadManager.readFileByMode(file, abscheckMode);
            } catch (Throwable ignored) {

            }
        } else {
            content = readFile(absolutePath);
        }
        return content;
    }

    /**
     * Reached only from the IO task that callNextLoader posts; it wraps the listener with this
     * loader's handler. Exceptions from the parent are printed and swallowed, and the listener is
     * not told.
     */
    private void loadFromNext(String bundleName, JsLoader.LoadListener listener) {
        try {
            if (parent != null) {
                parent.load(bundleName, new CallbackWrapper(handler, listener));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on an IO task after the script has already been handed out. Deleting the file on a
     * failed check makes the next load miss the cache and go to the parent.
     */
    private void checkMd5(String bundleName, String script, File file) {
        try {
            if (!checkMd5(bundleName, script) && file.exists()) {
                SensitiveApiGuard.deleteFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callNextLoader(String bundleName, JsLoader.LoadListener listener) {
        // On the main thread the parent is called from an IO task with a wrapped listener; on any
        // other thread it runs right here with the listener as given. A null parent makes this do
        // nothing.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            LegoDependency.getHost().runIo("CachedJSLoader#CallNextLoader", () -> loadFromNext(bundleName, listener));
        } else {
            try {
                if (parent != null) {
                    parent.load(bundleName, listener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
