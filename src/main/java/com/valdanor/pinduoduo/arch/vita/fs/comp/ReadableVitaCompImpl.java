/*
 * Serves read-only access to one installed component's files, in a directory named by
 * localComponentInfo.dirName under the component root dir. The file list comes from the
 * md5Checker's md5PackMap keys minus "<compId>.manifest" and is cached in compFiles. getRootDir,
 * getFile and so getInputStream record the relative paths they hand out in readFiles. release
 * notifies listeners, marks the object released and calls componentManager.unlockRead, after which
 * the guarded getters report an error and return a default. finalize reports instances that were
 * never released to the listeners.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatchManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;
import com.valdanor.pinduoduo.vita.patch.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReadableVitaCompImpl implements ReadableVitaComp {

    private static final String TAG = "Vita.ReadableVitaCompImpl";
    /**
     * Uptime in milliseconds at construction, returned unchanged by getTimeOfBirth.
     */
    private final long timeOfBirth = SystemClock.uptimeMillis();

    /**
     * Cache filled by the first listFiles call that finds an md5PackMap; while it is empty,
     * listFiles rebuilds the list on every call.
     */
    private final List<String> compFiles = Collections.synchronizedList(new ArrayList<>());
    /**
     * A set, so a path read several times is stored once; getReadFiles returns a snapshot copy.
     */
    private final Set<String> readFiles = Collections.synchronizedSet(new HashSet<>());
    private final ComponentManager componentManager;
    private final LocalComponentInfo localComponentInfo;
    /**
     * Volatile because isReleased() is not synchronized and must see the write made inside
     * release().
     */
    private volatile boolean isReleased = false;
    /**
     * Synchronized list: add and remove lock it, while release and finalize iterate over
     * a copy.
     */
    private final List<Listener> listeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * Taken from VitaContext once, at construction; getFilesDir uses it on every call.
     */
    private IFileSeparatePatchManager fileSeparatePatchManager;
    /**
     * Until setMd5Checker is called with a checker that has a map, listFiles returns an empty list
     * and getCompSize returns 0.
     */
    private Md5Checker md5Checker;

    public ReadableVitaCompImpl(ComponentManager componentManager, LocalComponentInfo localComponentInfo) {
        this.localComponentInfo = localComponentInfo;
        this.componentManager = componentManager;
        this.fileSeparatePatchManager = VitaContext.getSeparatePatchManager();
    }

    @Override
    public synchronized String getVersion() {
        // After release this returns "0.0.0", the same value as VitaComp.EMPTY_VERSION.
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getVersion() after released"));
            return "0.0.0";
        }
        return localComponentInfo.version;
    }

    @Override
    public String getCompId() {
        return localComponentInfo.uniqueName;
    }

    @Override
    public synchronized long getInstallTime() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getInstallTime() after released"));
            return 0;
        }
        return localComponentInfo.getInstallTime();
    }

    @Override
    public void setMd5Checker(Md5Checker md5Checker) {
        this.md5Checker = md5Checker;
    }

    @Override
    public synchronized List<String> listFiles() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke listFiles() after released"));
            return new ArrayList<>();
        }
        if (!compFiles.isEmpty()) {
            // The cache is copied into a new list, so changes the caller makes to the result do
            // not reach compFiles.
            return new ArrayList<>(compFiles);
        }
        if (md5Checker == null || md5Checker.md5PackMap == null) {
            return new ArrayList<>();
        }
        // Example: compId "foo" with keys "foo.manifest" and "js/a.js" gives ["js/a.js"]. The
        // manifest entry is removed before the list is cached.
        List<String> filePaths = new ArrayList<>(md5Checker.md5PackMap.keySet());
        // 除去 compId.manifest 文件
        filePaths.remove(getCompId() + ".manifest");
        compFiles.addAll(filePaths);
        return filePaths;
    }

    @Override
    public synchronized File getRootDir() {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getRootDir() after released"));
            return null;
        }
        // Uses getDir, not getFilesDir, so a file-separate patch directory is never returned here.
        File dir = getDir();
        if (dir.isDirectory()) {
            // Handing out the whole root directory counts as reading every listed file.
            readFiles.addAll(listFiles());
            return dir;
        }
        return null;
    }

    @Override
    public synchronized File getFile(String path) {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getFile() after released"));
            return null;
        }
        // Leading slashes are stripped, so "//js/a.js" is looked up as "js/a.js" relative to
        // getDir().
        while (path.startsWith("/")) {
            path = SafeCalls.substring(path, 1);
        }
        // Rejects empty paths and ".." as a whole segment at the start, in the middle or at the
        // end: "a/../b" and "a/.." are refused, while "a/..b" passes. The rejection is reported as
        // invalidPath with the path.
        if (path.startsWith("../") || path.contains("/../") || path.isEmpty()
                || path.equals("..") || path.endsWith("/..")) {
            Map<String, String> data = new HashMap<>();
            SafeCalls.put(data, "path", path);
            VitaContext.getErrorReporter().onCompUnexpected("invalidPath", getCompId(), data);
            return null;
        }

        File file = new File(getDir(), path);
        if (!SafeCalls.exists(file)) {
            Logger.warn(TAG, "compId: %s, path: %s not exist", getCompId(), path);
            return null;
        }
        // A path that resolves to the component directory itself is refused; getRootDir is the
        // call that returns that directory.
        if (PathUtils.isSamePath(file.getAbsolutePath(), getDir().getAbsolutePath())) {
            Logger.warn(TAG, "compId: %s,  forbid get the root dir of path", getCompId(), path);
            return null;
        }
        if (file.isFile()) {
            // A file is returned only when its stripped path matches a listFiles entry exactly. A
            // file on disk that is not in md5PackMap is reported as readNonExistFile and yields
            // null.
            if (listFiles().contains(path)) {
                readFiles.add(path);
            } else {
                VitaContext.getErrorReporter().onCompUnexpected("readNonExistFile", getCompId());
                return null;
            }
            return file;
        }
        if (file.isDirectory()) {
            // Opening a directory marks every listed file below it as read, using the prefix match
            // in getDescendantFiles.
            List<String> descendantFiles = getDescendantFiles(path);
            readFiles.addAll(descendantFiles);
            return file;
        }
        return null;
    }

    @Override
    public synchronized InputStream getInputStream(String path) {
        if (isReleased()) {
            VitaContext.getErrorReporter().onCaughtThrowable(new RuntimeException("can not invoke getInputStream() after released"));
            return null;
        }
        // getFile does the path checks and records the read; the call nests safely because
        // synchronized locks are reentrant.
        File file = getFile(path);
        if (file == null) {
            return null;
        }
        if (file.isDirectory()) {
            return null;
        }
        try {
            // The stream is not tracked here, so the caller must close it.
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            VitaContext.getErrorReporter().onCaughtThrowable(e);
        }
        return null;
    }

    @Override
    public String getType() {
        // A null type is returned as "".
        return localComponentInfo.type != null ? localComponentInfo.type : "";
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isReleased() {
        return isReleased;
    }

    @Override
    public synchronized void release() {
        if (isReleased()) return;
        // Listeners are called on a copy, so one can remove itself inside onRelease. They run
        // before isReleased is set, so the getters still work during the callback.
        Iterator<Listener> iterator = SafeCalls.iterator(new ArrayList<>(listeners));
        while (iterator.hasNext()) {
            iterator.next().onRelease(this);
        }
        isReleased = true;
        // The early return at the top makes sure the read lock is released at most once per
        // instance.
        componentManager.unlockRead("getReadableComponent");
    }

    @Override
    public File getDir() {
        return new File(VitaContext.getComponentRootDir(), getDirName());
    }


    @Override
    public File getFilesDir() {
        // Components without a file-separate patch use getDir. Otherwise the patch's actual
        // directory for the current version is used. Each failure (no patch, null path, missing
        // directory) reports fileSeparate and falls back to getDir.
        if (!fileSeparatePatchManager.isFileSeparatePatchCompId(getCompId())) {
            return getDir();
        }
        IFileSeparatePatch fileSeparatePatch = fileSeparatePatchManager.getFileSeparatePatch(getCompId());
        if (fileSeparatePatch == null) {
            Logger.warn(TAG, "compId: %s, file separate but patch is null", getCompId());
            VitaContext.getErrorReporter().onCompUnexpected("fileSeparate", getCompId());
            return getDir();
        }
        // After release getVersion returns "0.0.0", so the lookup is made for that version.
        String compActualDir = fileSeparatePatch.getCompActualDir(getCompId(), getVersion());
        if (compActualDir == null) {
            Logger.warn(TAG, "compId: %s, file separate but actualDir is null", getCompId());
            VitaContext.getErrorReporter().onCompUnexpected("fileSeparate", getCompId());
            return getDir();
        }
        File file = new File(compActualDir);
        if (SafeCalls.exists(file) && file.isDirectory()) {
            return file;
        }
        Logger.warn(TAG, "compId: %s, file separate but actualDir is not exist", getCompId());
        VitaContext.getErrorReporter().onCompUnexpected("fileSeparate", getCompId());
        return getDir();
    }

    @Override
    public String getDirName() {
        return localComponentInfo.dirName;
    }

    @Override
    public String getMcmGroup() {
        return localComponentInfo.mcmGroupEnName;
    }

    @Override
    public List<String> getReadFiles() {
        return new ArrayList<>(readFiles);
    }

    @Override
    public long getTimeOfBirth() {
        return timeOfBirth;
    }

    @Override
    public long getCompSize() {
        long total = 0;
        if (md5Checker == null || md5Checker.md5PackMap == null) {
            return total;
        }
        // The sum covers every md5PackMap entry, the manifest entry included, because no key is
        // excluded here.
        for (Md5Checker.Md5Pack md5Pack : md5Checker.md5PackMap.values()) {
            total += md5Pack.length;
        }
        return total;
    }


    @Override
    protected void finalize() throws Throwable {
        // Runs when the garbage collector reclaims an instance that release() never reached;
        // listeners get unReleaseWhenFinalize on a copy of the list.
        if (!isReleased()) {
            Logger.error(TAG, "detect compKey: %s unRelease when finalize", getCompId());
            List<Listener> list = new ArrayList<>(listeners);
            for (Listener listener : list) {
                listener.unReleaseWhenFinalize(this);
            }
        }
        super.finalize();
    }


    private List<String> getDescendantFiles(String path) {
        // A trailing slash is added, so "img" matches "img/a.png" but not "img2/a.png".
        if(!path.endsWith("/")){
            path = path + "/";
        }
        List<String> descendantFiles = new ArrayList<>();
        Iterator<String> iterator = SafeCalls.iterator(listFiles());
        while (iterator.hasNext()) {
            String fileName = iterator.next();
            if (fileName.startsWith(path)) {
                descendantFiles.add(fileName);
            }
        }
        return descendantFiles;
    }
}
