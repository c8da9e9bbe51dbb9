/*
 * A component view over an installed directory. Its file list comes from the md5checker file named
 * after the component id in that directory, read once in the constructor. getFile returns a path
 * only if it stays inside the directory and exists, and a regular file must also appear in that
 * list; getInputStream opens such a file. After release, the accessors that check the flag report
 * an error and return a placeholder instead: an empty list, "0.0.0" or null. getCompId and
 * getInstallTime keep working.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirVitaComp implements VitaComp {

    private static final String TAG = "Vita.DirVitaComp";

    private final String compId;
    private final String version;
    private final long installTime;
    private final File dir;
    private final Md5Checker md5Checker;
    /**
     * Set only by release, and nothing clears it again.
     */
    private boolean isReleased = false;

    private final List<String> compFiles = new ArrayList<>(); //考虑懒加载的场景, 这里做成懒加载.

    public DirVitaComp(String compId, String version, long installTime, File dir) {
        this.dir = dir;
        this.compId = compId;
        this.version = version;
        this.installTime = installTime;
        // A null checker is tolerated here; listFiles then returns an empty list.
        this.md5Checker = Md5CheckerReader.readMd5Checker(new File(dir, compId + ".md5checker").getAbsolutePath());
    }

    @Override
    public String getVersion() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getVersion() after released"));
            // After release, callers get a placeholder version plus a reported error instead of
            // the real one.
            return "0.0.0";
        }
        return version;
    }

    @Override
    public String getCompId() {
        return compId;
    }

    @Override
    public long getInstallTime() {
        return installTime;
    }

    @Override
    public synchronized List<String> listFiles() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke listFiles() after released"));
            return new ArrayList<>();
        }
        // An empty cache means either not loaded yet or a checker with no files besides the
        // manifest. In the second case the map is read again on each call.
        if (!compFiles.isEmpty()) {
            return new ArrayList<>(compFiles);
        }
        // 通过md5checker解析
        if (md5Checker == null || md5Checker.md5PackMap == null) {
            return new ArrayList<>();
        }
        List<String> fileList = new ArrayList<>(md5Checker.md5PackMap.keySet());
        // The manifest entry is dropped from the list, e.g. the key "a.manifest" for component
        // "a".
        fileList.remove(getCompId() + ".manifest");
        compFiles.addAll(fileList);
        // This first call also returns a copy of the cache.
        return new ArrayList<>(compFiles);
    }

    @Override
    public File getRootDir() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getRootDir() after released"));
            return null;
        }
        return dir;
    }

    @Override
    public File getFile(String path) {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getFile() after released"));
            return null;
        }
        // 校验文件路径, 防止../安全问题.
        if (path.startsWith("/")) {
            // Only one leading slash is stripped, so "/js/app.js" becomes "js/app.js". "//x" still
            // starts with "/" and is rejected below.
            path = SafeCalls.substring(path, 1);
        }
        // Any ".." substring is refused, which also rejects names like "a..b".
        if (path.contains("..")
                || SafeCalls.equals(path, ".")
                || SafeCalls.equals(path, "./")
                || path.startsWith("/")
                || path.isEmpty()) {
            Map<String, String> paramsMap = new HashMap<>();
            SafeCalls.put(paramsMap, "path", path);
            VitaContext.getErrorReporter().onCompUnexpected("invalidPath", getCompId(), paramsMap);
            return null;
        }
        File reqFile = new File(dir, path);
        // 存在直接返回, 不存在返回null
        if (!SafeCalls.exists(reqFile)) {
            Logger.warn(TAG, "compId: %s, path: %s not exist", getCompId(), path);
            return null;
        }
        if (reqFile.isFile()) {
            // The path is matched exactly as given. "./a.js" exists on disk but fails here,
            // because the list holds "a.js".
            if (!listFiles().contains(path)) {
                VitaContext.getErrorReporter().onCompUnexpected("readNonExistFile", getCompId());
                return null;
            }
            return reqFile;
        } else if (reqFile.isDirectory()) {
            // Directories are returned without checking the md5 list.
            return reqFile;
        } else {
            return null;
        }
    }

    @Override
    public InputStream getInputStream(String path) {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getInputStream() after released"));
            return null;
        }
        File file = getFile(path);
        if (file == null) {
            return null;
        }
        // A directory has no stream, so null is returned for it too.
        if (file.isDirectory()) {
            return null;
        }
        try {
            // The caller owns the opened stream and must close it.
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            VitaContext.getErrorReporter().onCaughtThrowable(e);
            return null;
        }
    }

    @Override
    public boolean isReleased() {
        return isReleased;
    }

    @Override
    public void release() {
        isReleased = true;
    }

    @Override
    public String getType() {
        return "";
    }
}
