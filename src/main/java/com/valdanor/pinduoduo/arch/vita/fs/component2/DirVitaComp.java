/*
 * Serves an unpacked component whose files sit directly under rootDir, with the file list taken
 * from the compId.md5checker file read in the constructor. listFiles2 derives and caches that
 * list, and getFile2 checks each requested path against it before returning a File. After release,
 * the version, file-list, file and root-dir getters report a RuntimeException to the error
 * reporter and return a fallback instead of data, while getCompId, isPacked and isDirectory keep
 * answering.
 */
package com.valdanor.pinduoduo.arch.vita.fs.component2;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An abstraction that represents a separated vita component.<br>
 * The separated component does not has a package file such as zip or pz4.
 */
public class DirVitaComp implements VitaComp {
    private final File rootDir;
    private final String compId;
    private final String version;
    private final long timestamp;
    /**
     * Set by release and never cleared; checked at the start of each guarded getter.
     */
    private boolean released = false;
    /**
     * Cache filled by the first listFiles2 call that finds entries; an empty list means not yet
     * filled, so a component with no listed files re-derives it on every call.
     */
    private final List<String> fileList = new ArrayList<>();
    /**
     * A null checker or a null md5PackMap is treated by listFiles2 as no files.
     */
    private final Md5Checker md5Checker;

    public DirVitaComp(String compId, String version, long timestamp, File rootDir) {
        this.rootDir = rootDir;
        this.compId = compId;
        this.version = version;
        this.timestamp = timestamp;
        File md5CheckerFile = new File(rootDir, compId + ".md5checker");
        md5Checker = Md5CheckerReader.readMd5Checker(md5CheckerFile.getAbsolutePath());
    }

    @Override
    public String getVersion2() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getVersion() after released"));
            // Fallback version returned after release.
            return "0.0.0";
        }
        return version;
    }

    @Override
    public String getSoVirtualVersion2() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getSoVirtualVersion() after released"));
            return null;
        }
        return "0";
    }

    @Override
    public String getCompId() {
        return compId;
    }

    /**
     * Synchronized so concurrent first calls do not both fill the cache.
     */
    @Override
    public synchronized List<String> listFiles2() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke listFiles() after released"));
            return new ArrayList<>();
        }
        if (!fileList.isEmpty()) {
            return new ArrayList<>(fileList);
        }
        if (md5Checker == null || md5Checker.md5PackMap == null) {
            return new ArrayList<>();
        }

        // Every key of the md5 pack map is a listed path except compId.manifest, e.g. for comp a
        // with keys a.manifest and x/y.js the list is just x/y.js.
        ArrayList<String> files = new ArrayList<>(md5Checker.md5PackMap.keySet());
        files.remove(getCompId() + ".manifest");
        fileList.addAll(files);
        // The first call also returns a copy of the cached list.
        return new ArrayList<>(fileList);
    }

    @Override
    public File getFile2(String path) {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getFile() after released"));
            return null;
        }
        // One leading slash is stripped, so /x/y.js is looked up as x/y.js; a second slash, as in
        // //x, survives and is rejected below.
        if (path.startsWith("/")) {
            path = SafeOperations.safeSubstring(path, 1);
        }

        // Rejects any path containing two dots in a row, the bare . or ./ forms, a still-absolute
        // path and the empty string, keeping the lookup inside rootDir; each rejection is reported
        // as invalidPath with the path.
        if (path.contains("..") || NullSafeOps.safeStringEquals(path, ".") || NullSafeOps.safeStringEquals(path, "./") || path.startsWith("/") || path.isEmpty()) {
            HashMap<String, String> tags = new HashMap<>();
            NullSafeOps.safeMapPut(tags, "path", path);
            VitaContext.getErrorReporter().onCompUnexpected(getCompId(), "invalidPath", tags);
            return null;
        }
        File file = new File(rootDir, path);
        if (!NullSafeOps.safeFileExists(file)) {
            Logger.w("Vita.DirVitaComp", "compId: %s, path: %s not exist", getCompId(), path);
            return null;
        }
        if (file.isFile()) {
            // A regular file must also appear in the md5 list; a file on disk that the checker
            // does not list is reported as readNonExistFile.
            if (!listFiles2().contains(path)) {
                VitaContext.getErrorReporter().onCompUnexpected(getCompId(), "readNonExistFile");
                return null;
            }
            return file;
        } else if (file.isDirectory()) {
            return file;
        }

        // Reached when the path exists but is neither a regular file nor a directory.
        return null;
    }

    @Override
    public File getFileForPath(String path) {
        return getFile2(path);
    }

    @Override
    public boolean isPacked() {
        return false;
    }

    @Override
    public File getRootDir2() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getRootDir() after released"));
            return null;
        }
        return rootDir;
    }

    @Override
    public void release() {
        released = true;

    }

    public boolean isReleased() {
        return released;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }
}
