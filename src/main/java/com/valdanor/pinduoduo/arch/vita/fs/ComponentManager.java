/*
 * Guards one installed component, named by compId, with a file lock whose name is the MD5 of that
 * id, and runs reads, uninstalls, relocations and upgrades of its files under that lock. Reads go
 * through getReadableComponent, which takes the read lock and checks the app-version range,
 * version control and file integrity against a cached Md5Checker. A read that passes is returned
 * with the read lock still held, and a ten-minute reminder reports it if it is not released.
 * Writers take the write lock with a timeout, and upgrades first take the file system's GC lock
 * through tryLockWithCache, then release both with unlockWriteAndRelease. Failures are reported
 * through the Reporter or error monitors and end in a failure value, sometimes with an uninstall.
 */
package com.valdanor.pinduoduo.arch.vita.fs;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.clean.Reporter;
import com.valdanor.pinduoduo.arch.vita.clean.StringMatcher;
import com.valdanor.pinduoduo.arch.vita.callback.Verifier;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.component2.CompReadErrorMonitor;
import com.valdanor.pinduoduo.arch.vita.fs.component2.ReadListener;
import com.valdanor.pinduoduo.arch.vita.fs.component2.ReadableComponent;
import com.valdanor.pinduoduo.arch.vita.fs.component2.ReadableComponentImpl;
import com.valdanor.pinduoduo.arch.vita.fs.component2.ReadableComponentWithLock;
import com.valdanor.pinduoduo.arch.vita.fs.component2.SizedVitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.fs.lock.VLock;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.VitaComponent;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.FileUtils;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.arch.vita.utils.MessageResult;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;
import com.valdanor.pinduoduo.vita.patch.util.Md5Utils;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ComponentManager {
    private static final String TAG = "Vita.ComponentManager";
    private final ComponentFileSystem fileSystem;

    private final LocalComponentManager localManager;
    private final ComponentManager2 componentManager2;

    private final String compId;

    /**
     * MD5 of compId, used only to build the lock file names here and in deleteVlockFiles.
     */
    private final String compMd5;

    private final VLock lock;

    /**
     * When true, a read whose integrity check fails is still returned to the caller instead of
     * null.
     */
    private final boolean allowFailedRead;

    /**
     * Consulted only for reads made by business code, to decide whether the installed version is
     * still allowed.
     */
    private final StringMatcher versionMatcher;

    private final Reporter reporter;

    /**
     * Md5Checker per component version, filled lazily by loadMd5Checker. Only non-null checkers
     * are stored, so a missing checker file is looked up again on the next call. The synchronized
     * wrapper keeps concurrent gets and puts from different threads consistent.
     */
    private final Map<String, Md5Checker> md5CheckerCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Background handler that holds the unreleased-read reminder posted by getReadableComponent.
     * Each reminder is tagged with its own Throwable token, so onRelease cancels only that one.
     */
    private final PddHandler workHandler = HandlerBuilder.getWorkHandler(ThreadBiz.BS);

    /**
     * Marks the validateType argument of getReadableComponent: 1 selects validateMd5 and any other
     * value selects validateFileLength. Source retention only, so it has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface READ_VALIDATE_TYPE {
    }

    ComponentManager(ComponentFileSystem fileSystem,
                     LocalComponentManager localManager,
                     ComponentManager2 componentManager2,
                     String compId,
                     boolean allowFailedRead,
                     Reporter reporter) {
        this.fileSystem = fileSystem;
        this.localManager = localManager;
        this.componentManager2 = componentManager2;
        this.compId = compId;
        this.compMd5 = Md5Utils.md5Of(compId);
        // Because the name is derived only from compId, every manager built for the same id
        // resolves to the same lock file in the lock directory.
        this.lock = VLock.getInstance(new File(VitaContext.getLockFileDir(), compMd5 + ".vlock"));
        this.versionMatcher = VitaContext.getModuleProvider().getNetwork();
        this.allowFailedRead = allowFailedRead;
        this.reporter = reporter;
    }

    /**
     * Deletes both this component's lock file and its "-patch" lock file through
     * Storage.delete; the return values are not used.
     */
    private void deleteVlockFiles() {
        File vlockFile = new File(VitaContext.getLockFileDir(), compMd5 + ".vlock");
        File vlockFile2 = new File(VitaContext.getLockFileDir(), compMd5 + "-patch.vlock");
        Storage.delete(vlockFile, "BS");
        Storage.delete(vlockFile2, "BS");
    }

    /**
     * Returns the cached checker for version, or reads
     * <componentDirectory(uniqueName)>/<dirName>/<compId>.md5checker of the currently installed
     * component. Returns null when nothing is installed or the file yields no checker. The path
     * comes from the installed info, and the version argument serves only as the cache key.
     */
    private Md5Checker loadMd5Checker(String version) {
        Md5Checker md5Checker = (Md5Checker) NullSafeOps.safeMapGet(md5CheckerCache, version);
        if (md5Checker != null) {
            return md5Checker;
        }
        LocalComponentInfo localCompInfo = VitaContext.getFileManager().getLocalComponent(this.compId);
        if (localCompInfo == null) {
            return null;
        }
        String checkerPath = new File(new File(VitaContext.getComponentDirectory(localCompInfo.uniqueName), localCompInfo.dirName), this.compId + ".md5checker").getAbsolutePath();
        md5Checker = Md5CheckerReader.readMd5Checker(checkerPath);
        if (md5Checker != null) {
            NullSafeOps.safeMapPut(md5CheckerCache, version, md5Checker);
        }
        return md5Checker;
    }

    /**
     * Only reports a main-thread read to the monitor; the caller goes on and may still block on
     * the lock.
     */
    private void checkMainThread(String compId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CompReadErrorMonitor.reportReadInMainThread(compId);
        }
    }

    /**
     * moveComponent queues this on the file-operation executor only after the files were copied,
     * validated and the old version deleted.
     */
    private void releaseComponentState() {
        componentManager2.removeCompFiles(this.compId);
    }

    private void reportUnreleased(Throwable trace) {
        CompReadErrorMonitor.reportReadUnReleaseTimeout(compId, trace);
    }

    /**
     * 对于读流程，若不存在能读取的本地组件，则直接返回给biz null
     */
    public SizedVitaComp getReadableComponent(final ReadListener listener,
                                              @READ_VALIDATE_TYPE int validateType, boolean isReadByBiz, boolean isFirstFailReadEvent) {
        listener.onReadBegin(compId);
        checkMainThread(compId);
        // Runs before the read lock is taken, and its result is passed to onReadLocalCompExist as
        // the rollback flag.
        boolean rollbacked = finishBackupExtract(compId);

        long startExactTime = SystemClock.elapsedRealtime();
        // Times only the wait for the read lock; if lockRead returns 35 ms after the call,
        // exactLockTime is 35.
        lock.lockRead("getReadableComponent");
        long endExactTime = SystemClock.elapsedRealtime();
        long exactLockTime = endExactTime - startExactTime;
        final LocalComponentInfo localComponentInfo = VitaContext.getFileManager().getLocalComponent(compId);
        // Every early return from here on releases the read lock before returning.
        if (localComponentInfo == null) {
            lock.unlockRead("getReadableComponent");
            return null;
        }
        // A version outside the app's min/max range is reported, then uninstalled. The read lock
        // is released first because uninstallCompVersion tries the write side of the same lock for
        // up to 2000 ms.
        if (!localComponentInfo.isHitAppVersion()) {
            Logger.w(TAG, "local comp not meet app version: %s, " +
                            "minAppVersion %s, maxAppVersion %s",
                    localComponentInfo, localComponentInfo.minAppVersion,
                    localComponentInfo.maxAppVersion);
            Map<String, String> extra = ConcurrentMapBuilder.of("maxAppVersion", localComponentInfo.maxAppVersion)
                    .put("minAppVersion", localComponentInfo.minAppVersion)
                    .put("compVersion", localComponentInfo.version)
                    .put("type", isReadByBiz ? "bizRead" : "patrol")
                    .getMap();
            reporter.report(compId, 47, "comp not meet app version when read", extra);
            lock.unlockRead("getReadableComponent");
            uninstallCompVersion(localComponentInfo.version);
            return null;
        }
        // 通过biz读的时候，进行版本控制部分的校验
        if (isReadByBiz && !versionMatcher.matches(localComponentInfo.uniqueName, localComponentInfo.version)) {
            Logger.w(TAG, "getReadableComponent, compId: %s, version: %s not valid by version control",
                    localComponentInfo.uniqueName, localComponentInfo.version);
            lock.unlockRead("getReadableComponent");
            // The lock is already dropped, and null is returned whether or not the delegate asks
            // for the component to be removed.
            if (VitaContext.getDelegate().shouldUninstallOnVersionMismatch() == true) {
                // 当前版本不再生效时卸载组件
                Logger.i(TAG, "comp ver not valid, uninstall comp: %s", compId);
                VitaContext.getVitaManager().removeComponent(compId);
            }
            return null;
        }

        // Reached only when an installed, app-compatible and, for business reads, version-allowed
        // component exists.
        listener.onReadLocalCompExist(compId, localComponentInfo.version, rollbacked, exactLockTime);

        Md5Checker md5Checker = loadMd5Checker(localComponentInfo.version);
        // Built even when the checker is null, so the failure callback still receives a component
        // object.
        ReadableComponentWithLock readableComponent = new ReadableComponentWithLock(this, localComponentInfo, md5Checker);
        if (md5Checker == null) {
            CompReadErrorMonitor.reportReadValidateFail(compId, "md5Checker is null");
            listener.onReadValidateFail(compId, readableComponent, "md5Checker is null");
            lock.unlockRead("getReadableComponent");
            // Only the first failed read event reports and uninstalls; other failed reads only
            // notify the monitor and the listener.
            if (isFirstFailReadEvent) {
                reporter.reportTagCode(compId, 32);
                uninstallComp();
            }
            return null;
        }
        readableComponent.setMd5Checker(md5Checker);

        Pair<Boolean, String> result;
        // Both checks run against the component's actual directory; result.second carries the
        // failure message passed to the monitor and listener.
        if (validateType == 1) {
            result = md5Checker.validateMd5(readableComponent.getActualDir());
        } else {
            result = md5Checker.validateFileLength(readableComponent.getActualDir());
        }
        Logger.v(TAG, "compId: %s, read validate result: %s, validate type: %s", compId, result.first, validateType);
        // On failure with allowFailedRead set, the read goes on with the read lock still held and
        // the component is returned. Without it, the lock is released and null returned, and only
        // the first failed event uninstalls.
        if (!UnboxGuard.unboxBoolean(result.first)) {
            CompReadErrorMonitor.reportReadValidateFail(compId, result.second);
            listener.onReadValidateFail(compId, readableComponent, result.second);
            if (!allowFailedRead) {
                lock.unlockRead("getReadableComponent");
                if (isFirstFailReadEvent) {
                    reporter.reportTagMessage(compId, 31, result.second);
                    uninstallComp();
                }
                Logger.w(TAG, "compId: %s integrity verification fail!", compId);
                return null;
            }
        } else {
            listener.onReadValidatePass(compId, readableComponent);
        }

        // The Throwable records the stack of this read for the report and also serves as the
        // handler token.
        Throwable trace = new Throwable();

        // The reminder fires 10 * 60 * 1000 = 600000 ms from now, unless onRelease removes it by
        // the same token first.
        workHandler.postAtTime("Component#unReleaseTimeout", () -> reportUnreleased(trace), trace, SystemClock.uptimeMillis() + 10 * 60 * 1000);

        // Both paths that reach here hold the read lock. onRelease cancels the reminder and tells
        // the listener; onUnreleased reports the component to the monitor and calls release on it.
        readableComponent.addListener(new ReadableComponent.ComponentListener() {
            @Override
            public void onRelease(SizedVitaComp vitaComp) {
                workHandler.removeCallbacksAndMessages(trace);
                listener.onReadRelease(compId, vitaComp);
            }

            @Override
            public void onUnreleased(SizedVitaComp component) {
                CompReadErrorMonitor.reportReadUnReleaseWhenFinalize(component.getCompId());
                component.release();
            }
        });
        return readableComponent;
    }

    /**
     * Returns false for ids in the VitaManager's id list (logged as blacklisted) or when the write
     * lock is not won within 2000 ms. Returns true when nothing is installed or cleanup was
     * scheduled. The write lock covers only the lookup, and cleanComponentAsync and the lock file
     * deletion run after unlocking.
     */
    public boolean uninstallComp() {
        Logger.i(TAG, "uninstall comp: " + compId, new Throwable());
        if (VitaContext.getVitaManager().getAllCompIds().contains(compId)) {
            Logger.i(TAG, "[Stop Remove] Blacklist component: %s won't do Remove", compId);
            return false;
        }
        if (localManager.getComponent(this.compId) == null) {
            Logger.w(TAG, "[uninstall comp] localComponentInfo is null, compId %s", compId);
            return true;
        }
        if (!tryLockWrite("uninstallComp", 2000)) {
            Logger.w(TAG, "uninstall comp:%s info try lock delete fail", this.compId);
            reporter.reportTagCode(compId, 36);
            return false;
        }
        LocalComponentInfo info = localManager.findComponentByName(this.compId);
        unlockWrite("uninstallComp");

        if (info != null) {
            componentManager2.cleanComponentAsync(info.uniqueName, info.dirName, info.version, info.useNewDir, "deleteCompByBiz");
            deleteVlockFiles();
            return true;
        }
        return false;
    }

    /**
     * Same flow as uninstallComp, but only the entry matching version is looked up. If that
     * version is not installed, false is returned and nothing is cleaned; the early true still
     * applies when no component is installed at all.
     */
    public boolean uninstallCompVersion(String version) {
        Logger.i(TAG, "uninstall comp: " + compId + ",version:" + version, new Throwable());
        if (VitaContext.getVitaManager().getAllCompIds().contains(compId)) {
            Logger.i(TAG, "[Stop Remove] Blacklist component: %s won't do Remove", compId);
            return false;
        }
        if (localManager.getComponent(this.compId) == null) {
            Logger.w(TAG, "[uninstall comp] localComponentInfo is null, compId %s", compId);
            return true;
        }
        if (!tryLockWrite("uninstallComp", 2000)) {
            Logger.w(TAG, "uninstall comp:%s info try lock delete fail", this.compId);
            reporter.reportTagCode(compId, 36);
            return false;
        }
        LocalComponentInfo info = localManager.findComponent(this.compId, version);
        unlockWrite("uninstallComp");

        if (info != null) {
            componentManager2.cleanComponentAsync(info.uniqueName, info.dirName, info.version, info.useNewDir, "deleteCompByBiz");
            deleteVlockFiles();
            return true;
        }
        return false;
    }

    /**
     * 迁移 Component
     *
     * @return 迁移成功或者路径已经正确返回 1，失败返回 0，拷贝或校验失败返回 -1
     */
    public int moveComponent(String newFileDir, String version, final Verifier verifier) {
        if (EmptyCheckUtils.isEmpty(newFileDir)) {
            Logger.w(TAG, "[moveComponent] %s's path is null or empty", compId);
            return 0;
        }

        // Copying is refused on the main thread; this check, like the empty-path one, runs before
        // locking and returns 0.
        if (VitaUtils.isMainThread()) {
            Logger.e(TAG, SafeCalls.formatSafely("moveComponentInMainThread, compId: %s", compId), new Throwable());
            return 0;
        }

        if (!lock.tryLockWrite("moveComp", 2000)) {
            Logger.w(TAG, "[moveComponent] try lock write fail, compId:%s", compId);
            reporter.reportTagMessage(compId, 38, "try lock fail");
            return 0;
        }
        File newFileDirFile = new File(newFileDir);
        // Reads as (missing and mkdirs failed) or not a directory. mkdirs runs only when the path
        // is missing, and an existing plain file fails the isDirectory test.
        if (!NullSafeOps.safeFileExists(newFileDirFile) && !newFileDirFile.mkdirs() || !newFileDirFile.isDirectory()) {
            // if directory doesn't exist
            Logger.w(TAG, "[moveComponent] can not find path: %s, compId %s", newFileDir, compId);
            reporter.reportTagMessage(compId, 38,
                    SafeCalls.formatSafely("path not found, path: %s", newFileDir));
            lock.unlockWrite("moveComp");
            return 0;
        }

        LocalComponentInfo localComponentInfo = localManager.getComponent(compId);
        // A requested version other than the installed one is treated like a missing component and
        // returns 0.
        if (localComponentInfo == null || !TextUtils.equals(localComponentInfo.version, version)) {
            Logger.w(TAG, "[moveComponent] LocalComponentInfo is null, compId: %s", compId);
            lock.unlockWrite("moveComp");
            return 0;
        }

        String oldPath = localComponentInfo.getAbsFilesDir();
        // If the component already lives at the target path, nothing is copied and 1 is returned.
        if (!TextUtils.isEmpty(oldPath)
                && TextUtils.equals(newFileDirFile.getAbsolutePath(), new File(oldPath).getAbsolutePath())) {
            // new Directory path equals old Directory path
            Logger.i(TAG, "[moveComponent] already moved, return, compId: %s", compId);
            lock.unlockWrite("moveComp");
            return 1;
        }
        ReadableComponentImpl localComponent = new ReadableComponentImpl(localComponentInfo);
        // When the target is the default component directory, this returns 1 if absFilesDir is
        // empty and 0 otherwise, without copying.
        if (TextUtils.equals(newFileDirFile.getAbsolutePath(), localComponent.getCompDir().getAbsolutePath())) {
            Logger.i(TAG, "[moveComponent] newFileDir can not equals default compDir, return, compId: %s, absFilesDir:%s", compId, localComponentInfo.getAbsFilesDir());
            lock.unlockWrite("moveComp");
            return TextUtils.isEmpty(localComponentInfo.getAbsFilesDir()) ? 1 : 0;
        }

        Md5Checker md5Checker = loadMd5Checker(version);
        if (md5Checker == null) {
            Logger.w(TAG, "[moveComponent] Md5Checker is null, compId: %s", compId);
            reporter.reportTagMessage(compId, 38, "Md5Check is null");
            lock.unlockWrite("moveComp");
            return 0;
        }

        // A target that already passes validateMd5 returns 1 without copying; the log attributes
        // this to another process.
        if (UnboxGuard.unboxBoolean(md5Checker.validateMd5(newFileDirFile, false).first)) {
            Logger.i(TAG, "[moveComponent] already moved by other process, return, compId: %s", compId);
            lock.unlockWrite("moveComp");
            return 1;
        }
        boolean copyResult;
        // A supplied Verifier replaces the plain FileUtils copy. Both receive the file list plus
        // source and target roots and report whether copying succeeded.
        if (verifier != null) {
            copyResult = verifier.verify(localComponent.listFiles2(), localComponent.getActualDir().getAbsolutePath(), newFileDir);
        } else {
            copyResult = FileUtils.copyFileList(localComponent.listFiles2(), localComponent.getActualDir().getAbsolutePath(), newFileDir);
        }
        // md5Passed alone decides the return value, while copyResult ends up meaning copied,
        // validated and old version deleted. Example: copy succeeds, MD5 passes,
        // deleteComponentVersion returns false: the method returns 1 but no state cleanup is
        // queued. A copy or MD5 failure returns -1.
        boolean md5Passed = false;
        if (copyResult) {
            Logger.i(TAG, "[moveComponent] finish copy %s to new path: %s", compId, newFileDir);
            if (UnboxGuard.unboxBoolean(md5Checker.validateMd5(newFileDirFile, false).first)) {
                Logger.i(TAG, "[moveComponent] copy %s to %s successful", compId, newFileDir);
                copyResult = localManager.deleteComponentVersion(compId, version, newFileDir);
                md5Passed = true;
            } else {
                Logger.w(TAG, "[moveComponent] md5 check fail, compId: %s, compPath: %s", compId, newFileDir);
                reporter.reportTagMessage(compId, 38, "md5 check fail");
                copyResult = false;
            }
        } else {
            Logger.w(TAG, "[moveComponent] fail to copy %s to %s", compId, newFileDir);
            reporter.reportTagMessage(compId, 38, "copy fail");
        }
        // The write lock is released before the cleanup task is queued on FsOperationExecutor with
        // compId as its tag.
        lock.unlockWrite("moveComp");
        if (copyResult) {
            FsOperationExecutor.getInstance().addTaskWithTag(() -> releaseComponentState(), compId);
        }
        return md5Passed ? 1 : -1;
    }

    /**
     * 将独立存储的组件搬回默认目录
     */
    public Pair<Boolean, String> moveCompBack(final String newCompId, LocalComponentInfo compInfo) {
        long st = System.currentTimeMillis();
        // The write lock is held for the whole move, including the copy by copyComponentFiles.
        // Every failure path unlocks before returning.
        if (!lock.tryLockWrite("moveCompBack", 2000)) {
            Logger.w(TAG, "[moveCompBack] try lock write fail, compId:%s", compId);
            reporter.reportTagMessage(compId, 43, "try lock fail when move comp back");
            return new Pair<>(false, "try lock fail when move comp back");
        }
        //校验本地组件版本是否跟传入的版本一致
        LocalComponentInfo localComponentInfo = localManager.getComponent(compId);
        // A missing local entry does not stop the move; only an installed entry whose version
        // differs from compInfo does.
        if (localComponentInfo != null && !TextUtils.equals(compInfo.getCompVersion(), localComponentInfo.getCompVersion())) {
            lock.unlockWrite("moveCompBack");
            return new Pair<>(false, "local comp version change");
        }
        String currentFilesDir = compInfo.getAbsFilesDir();
        if (TextUtils.isEmpty(currentFilesDir)) {
            lock.unlockWrite("moveCompBack");
            reporter.reportTagMessage(compId, 43, "absFilesDir is null");
            return new Pair<>(false, "absFilesDir is null");
        }
        try {
            File filesDirFile = new File(currentFilesDir);
            if (!filesDirFile.exists()) {
                lock.unlockWrite("moveCompBack");
                reporter.reportTagMessage(compId, 43, "absFilesDir is not exists");
                return new Pair<>(false, "absFilesDir is not exists");
            }
            // The checker comes from newCompId's default directory, while the files validated are
            // those at compInfo's absFilesDir. They must match before anything is copied back.
            String checkerPath = new File(new File(VitaContext.getComponentDirectory(newCompId), compInfo.dirName), newCompId + ".md5checker").getAbsolutePath();
            Md5Checker md5Checker = Md5CheckerReader.readMd5Checker(checkerPath);
            if (md5Checker == null) {
                lock.unlockWrite("moveCompBack");
                reporter.reportTagMessage(compId, 43, "md5Checker is null");
                return new Pair<>(false, "md5Checker is null");
            }
            Pair<Boolean, String> result = md5Checker.validateMd5(filesDirFile, true);
            if (!result.first) {
                lock.unlockWrite("moveCompBack");
                reporter.reportTagMessage(compId, 43, "md5 check fail");
                return result;
            }
        } catch (Exception e) {
            lock.unlockWrite("moveCompBack");
            reporter.reportTagMessage(compId, 43, NullSafeOps.safeExceptionMessage(e));
            return new Pair<>(false, NullSafeOps.safeExceptionMessage(e));
        }
        Pair<Boolean, String> result = VitaContext.getFileManager().copyComponentFiles(newCompId, compInfo, currentFilesDir);
        lock.unlockWrite("moveCompBack");
        long cost = System.currentTimeMillis() - st;
        Logger.d(TAG, "moveCompBack time cost is %d", cost);
        return result;
    }

    /**
     * Same main-thread report as getReadableComponent, then a blocking read lock with no timeout.
     */
    public void lockRead(String from) {
        checkMainThread(compId);
        lock.lockRead(from);
    }

    public void unlockRead(String from) {
        lock.unlockRead(from);
    }

    /**
     * Takes the file system's GC write lock, then this component's write lock within what is left
     * of the same timeout. Example: with timeout 5000 and a GC lock that takes 1200 ms, the
     * component lock gets 3800 ms. On false neither lock is held; on true both are, and
     * unlockWriteAndRelease must release them.
     */
    public boolean tryLockWithCache(String from, long timeout) {
        long startTime = SystemClock.uptimeMillis();
        if (fileSystem.getGcLock().tryLockWrite(from, timeout)) {
            long remainTime = timeout - (SystemClock.uptimeMillis() - startTime);
            if (lock.tryLockWrite(from, remainTime)) {
                return true;
            }
            fileSystem.getGcLock().unlockWrite(from);
        }
        return false;
    }

    public boolean tryLockWrite(String from, long timeout) {
        return lock.tryLockWrite(from, timeout);
    }

    public void unlockWrite(String from) {
        lock.unlockWrite(from);
    }

    /**
     * Counterpart of a successful tryLockWithCache: releases the GC lock first, then the component
     * lock.
     */
    public void unlockWriteAndRelease(String from) {
        fileSystem.getGcLock().unlockWrite(from);
        lock.unlockWrite(from);
    }


    /**
     * 同步解压组件。如果服务端下发或缓存存在备份版本，使用备份版本覆盖本地组件
     *
     * @return true if rollback overwrite local version
     */
    public boolean finishBackupExtract(String compId) {
        // servers desired backup version
        VitaComponent backupComponent = VitaContext.getBackupComponentManager().getComponent(compId);
        if (backupComponent == null) {
            return false;
        }

        // local version
        LocalComponentInfo localComponent = VitaContext.getFileManager().getLocalComponent(compId);
        // Extracts when there is no local component or the local version is lower than the
        // backup version. Otherwise the local version is kept.
        if (localComponent != null && !VersionUtil.isVersionLowerLegacy(localComponent.version, backupComponent.getVersion())) {
            return false;
        }

        // Returns the decompression result, so true only when the backup version was actually
        // extracted here; no lock of this manager is held during it.
        boolean result = VitaContext.getVitaManager().decompressComponent(compId, "manual_sync");
        Logger.i(TAG, "finish extract backup: %s, result: %s", compId, result);
        return result;
    }

    /** 处理增量更新后的文件 */
    public MessageResult upgradePatchComp(LocalComponentInfo localInfo, String patchDir) {
        // Both the GC and component write locks are awaited for up to 5000 ms. Every exit after
        // this point goes through unlockWriteAndRelease.
        boolean isWriteLocked = tryLockWithCache("upgradePatchComp", 5000);
        if (!isWriteLocked) {
            Logger.e(TAG, "try lock write failed, stop patch");
            return MessageResult.of(false, "try lock write failed");
        }
        // The patched files are moved into <componentRootDir>/<dirName>, creating it when missing;
        // moveFile's result decides whether to go on.
        String fileDirPath = VitaContext.getComponentRootDir() + File.separator + localInfo.dirName;
        File fileDirFile = new File(fileDirPath);
        if (!NullSafeOps.safeFileExists(fileDirFile)) {
            fileDirFile.mkdirs();
        }
        MessageResult result;
        result = FileUtils.moveFile(patchDir, fileDirPath);
        Logger.i(TAG, "compId: %s, rename from patch dir result is %s", compId, result);
        if (!result.success) {
            Logger.e(TAG, "rename file fail");
            unlockWriteAndRelease("upgradePatchComp");
            VitaContext.getErrorReporter().onCompUnexpected(localInfo.uniqueName, "patchRenameFail");
            return MessageResult.of(false, "rename file failed " + result.message);
        }
        // The checker file is looked up inside the directory the patch was just moved into.
        String checkerPath = new File(new File(VitaContext.getComponentRootDir(), localInfo.dirName), compId + ".md5checker").getAbsolutePath();
        Md5Checker md5Checker = Md5CheckerReader.readMd5Checker(checkerPath);
        if (md5Checker == null) {
            unlockWriteAndRelease("upgradePatchComp");
            Logger.e(TAG, "md5 checker is null");
            return MessageResult.of(false, "md5 checker is null");
        }
        Pair<Boolean, String> checkMd5Result = md5Checker.validateMd5(fileDirFile);
        Logger.i(TAG, "compId: %s, md5 check result is %s", compId, checkMd5Result.first);
        if (!UnboxGuard.unboxBoolean(checkMd5Result.first)) {
            Logger.e(TAG, "md5 check exception");
            unlockWriteAndRelease("upgradePatchComp");
            Map<String, String> extra = ConcurrentMapBuilder.of("errMsg", checkMd5Result.second).getMap();
            VitaContext.getErrorReporter().onCompUnexpected(localInfo.uniqueName, "patchMd5CheckFail", extra);
            return MessageResult.of(false, "md5 check failed");
        }
        Logger.i(TAG, "compId: %s, md5 check result is true", compId);
        // The file store call runs while both locks are still held, and its boolean becomes the
        // result's success flag.
        boolean upgradeResult = VitaContext.getModuleProvider().getFileStore().containsComponent(localInfo);
        unlockWriteAndRelease("upgradePatchComp");
        return MessageResult.of(upgradeResult, "addOrUpgradeLocalComp failed");
    }

    /** 不处理增量更新后的文件，直接更新 LocalCompInfo */
    public boolean upgradeLocalCompInfo(final LocalComponentInfo compInfo) {
        // Needs both the GC and component write locks, waiting up to 5000 ms; on failure nothing
        // changes and false is returned.
        if (!tryLockWithCache("upgradeLocalCompInfo", 5000)) {
            Logger.e(TAG, "try lock write failed, stop upgrade local comp info, compId is %s", compInfo.uniqueName);
            return false;
        }

        boolean ok = true;
        LocalComponentInfo localInfo = localManager.getComponent(compId);
        // Adds or upgrades when nothing is installed or when the new version is higher than the
        // installed one. On an equal version, only the info is updated. In any other case nothing
        // changes and true is returned.
        if (localInfo == null || VersionUtil.isVersionHigher(compInfo.version, localInfo.version)) {
            ok = VitaContext.getModuleProvider().getFileStore().containsComponent(compInfo);
        } else if (NullSafeOps.safeStringEquals(localInfo.version, compInfo.version)) {
            ok = VitaContext.getModuleProvider().getFileStore().removeComponent(compInfo);
        }

        // Both locks are released here on every path that acquired them.
        unlockWriteAndRelease("upgradeLocalCompInfo");
        return ok;
    }
}
