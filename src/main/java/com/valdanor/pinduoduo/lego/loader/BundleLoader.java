package com.valdanor.pinduoduo.lego.loader;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.pinduoduo.app_lego.v8.preload.LegoV8LoadManager;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.lego.log.LegoLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One step of a bundle loader chain: it loads a bundle (a template script named by its url) its
 * own way and otherwise hands the load to its parent. Bundles are cached as files in the lego
 * cache dir, each with the md5 of its content beside it.
 */
public abstract class BundleLoader {
    /** Bundles whose cache file is being written now, with the number of writers. */
    protected static final Map<String, Integer> bundleCounts = new ConcurrentHashMap<>();

    protected final Context context;
    protected final BundleLoader parent;
    protected String host;
    protected FailListener callback;

    protected BundleLoader(Context context, BundleLoader parent) {
        this.context = context;
        this.parent = parent;
    }

    /** 1 vita, 2 cache, 3 download. */
    public abstract int getLoadType();

    public abstract void load(String bundleName, JsLoader.LoadListener listener);

    public void setCallback(FailListener callback) {
        this.callback = callback;
        if (parent != null) {
            parent.setCallback(callback);
        }
    }

    public void setHost(String host) {
        this.host = host;
        if (parent != null) {
            parent.setHost(host);
        }
    }

    /** The bundle's cache file. */
    protected File resolveFile(String bundleName) {
        if (TextUtils.isEmpty(bundleName)) {
            return null;
        }
        return new File(LegoV8LoadManager.getCacheDir2(), LegoV8LoadManager.encodeFileName(bundleName));
    }

    protected boolean isValidScript(String bundleName, String script) {
        return !TextUtils.isEmpty(script);
    }

    /** The file's text, or null when it cannot be read. */
    protected String readFile(String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LegoLog.error("LegoV8.Loader", "readFile " + path + " failed", e);
            return null;
        }
    }

    /** Writes the bundle's cache file and its md5 file; the bundle counts as being written meanwhile. */
    protected void writeFile(String bundleName, String script) {
        File file = resolveFile(bundleName);
        if (file == null || script == null) {
            return;
        }
        bundleCounts.merge(bundleName, 1, Integer::sum);
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(script.getBytes(StandardCharsets.UTF_8));
            }
            try (FileOutputStream out = new FileOutputStream(md5File(file))) {
                out.write(MD5Utils.digest(script).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            LegoLog.error("LegoV8.Loader", "writeFile " + bundleName + " failed", e);
        } finally {
            bundleCounts.computeIfPresent(bundleName, (key, count) -> count > 1 ? count - 1 : null);
        }
    }

    /**
     * Whether the script matches the md5 recorded when its cache file was written (true when none
     * was recorded). A mismatch is told to the fail listener with this loader's type.
     */
    protected boolean checkMd5(String bundleName, String script) {
        File file = resolveFile(bundleName);
        String expected = file == null ? null : readFile(md5File(file).getPath());
        if (TextUtils.isEmpty(expected) || script == null) {
            return true;
        }
        boolean same = expected.trim().equalsIgnoreCase(MD5Utils.digest(script));
        if (!same && callback != null) {
            callback.onFail(getLoadType());
        }
        return same;
    }

    private static File md5File(File file) {
        return new File(file.getPath() + ".md5");
    }
}
