/*
 * Manages the on-disk versioned component directories and which one is current. init records the
 * context and provider, picks a current directory (skipping ones marked "moving" in flat layout,
 * or marked for update otherwise), and wraps it as a DirMecoComponent, or a DummyMecoComponent
 * when none is usable. It then queues background work: loading properties, clearing temp dirs, an
 * auto-read update, a periodic full md5 check, and pruning other version directories. notifyUpdate
 * locks the provider, reads the incoming component into a temp dir, checks and compares it, and
 * installs it under its version directory. curComponent is assigned only in init, so an installed
 * update is not returned by getAvailableComponent until init runs again.
 */
package meco.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.meco.base.provider.FileComponentInput;
import com.android.meco.base.provider.ComponentInput;
import com.android.meco.base.provider.MecoComponentProvider;
import com.android.meco.core.config.ConfigSource;
import com.android.meco.base.utils.FileUtils;
import com.android.common.util.Stopwatch;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Map;

import meco.core.dexopt.DexOptimizer;
import meco.core.dexopt.DexOptimizerCallback;
import meco.core.util.CompVersionComparator;
import meco.core.util.ComponentFileUtils;
import meco.core.util.EnvironmentUtil;
import meco.core.util.ErrorReporter;
import meco.core.component.DirMecoComponent;
import meco.core.component.DummyMecoComponent;
import meco.core.component.FlatMecoComponent;
import meco.core.component.MecoComponent;
import meco.core.component.MecoComponentConfig;
import meco.core.fs.MecoFs;
import meco.logger.MLog;
import meco.statistic.idkey.impl.ComponentUpdateReport;
import meco.statistic.idkey.impl.MecoCompUpdateReport;
import meco.statistic.idkey.impl.MecoDex2oatReport;
import meco.statistic.kv.info.time.MecoComponentUpdateTimecostInfo;

public class MecoComponentMgr {

    private static final String TAG = "Meco.MecoComponentMgr";

    /**
     * EnvironmentUtil key holding the provider timestamp of the last component that moveComponent
     * installed; notifyUpdate compares the provider's lastModified against it to skip input it has
     * already taken.
     */
    private static final String MECO_SP_KEY_LAST_COMP_TIMESTAMP = "meco_sp_key_last_comp_timestamp";

    /**
     * Created eagerly when the class loads; callers reach it through getInstance, as the
     * constructor is private.
     */
    private static final MecoComponentMgr instance = new MecoComponentMgr();

    /**
     * Set only in init, to a DirMecoComponent or a DummyMecoComponent, so it is non-null once init
     * has run. Volatile because worker and scheduled tasks read it.
     */
    private volatile MecoComponent curComponent;

    /**
     * Supplied by init; notifyUpdate uses it to lock, read, move and release the component, and
     * deleteComponentDir uses it to drop provider-side data.
     */
    private volatile MecoComponentProvider componentProvider;

    /**
     * Set by init; notifyUpdate returns early while it is still null.
     */
    private Context context;

    /**
     * Built by initDexOptimizer during init; triggerDexOptimizer and checkDex2oatComplete
     * dereference it, so they must run after init.
     */
    private DexOptimizer dexOptimizer;

    /**
     * Read from the provider in init; it selects how init finds the current directory and whether
     * moveComponent installs by provider move or by plain rename.
     */
    private boolean flatLayout;

    /**
     * Three states: null until an AB config is found, then true or false. isDeleteVitaCompEnabled
     * treats null as false.
     */
    private volatile Boolean deleteVitaCompEnabled;

    private MecoComponentMgr() {
        // no op
    }

    /**
     * Reads the experiment flag with a default of false; without a config delegate, dex
     * optimization stays off.
     */
    private boolean isDexOptimizeEnabled() {
        ConfigSource configDelegate = InternalMeco.getInstance().getConfigDelegate();
        if (configDelegate == null) {
            MLog.i(TAG, "enableDexOptimize false, configDelegate == null");
            return false;
        }

        return configDelegate.getExpBoolean("ab_enable_dex_optimizer", false);
    }

    /**
     * Optimizes the apk in the given directory only when exactly one file there ends with the apk
     * extension; zero or several matches do nothing. Any Throwable is caught and reported as a
     * dex2oat failure, so the update flow that calls this is not interrupted.
     */
    private void triggerDexOptimizer(String curDexDir) {
        MLog.i(TAG, "triggerDexOptimizer dexDir: %s.", curDexDir);

        if(isDexOptimizeEnabled()){
            try {
                File[] listFiles = new File(curDexDir).listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(MecoComponentConfig.getApkExtension());
                    }
                });

                // listFiles returns null when the path is not a readable directory, which also
                // skips optimization.
                if (listFiles != null && listFiles.length == 1) {
                    MLog.i(TAG, "call dex2oat: %s.", listFiles[0].getAbsolutePath());
                    dexOptimizer.optimize(listFiles[0].getAbsolutePath(), context);
                }

            } catch (Throwable t) {
                MecoDex2oatReport.trackMecoDex2oatFail(t.getMessage());
                MLog.e(TAG, "triggerDexOptimizer: ", t);
            }
        } else {
            MLog.i(TAG, "triggerDexOptimizer: not enabled");
        }
    }

    /**
     * Connects the optimizer to Meco services through a callback. Config lookups fall back to the
     * given default when no config delegate exists. createHandler returns null when there is no
     * delegate or thread delegate. Start, success and failure go to MecoDex2oatReport, and tasks
     * run on the Meco dex-optimize executor.
     */
    private void initDexOptimizer() {
        dexOptimizer = new DexOptimizer();
        dexOptimizer.setCallback(new DexOptimizerCallback() {
            @Override
            public String getConfig(String key, String defaultValue) {
                ConfigSource configDelegate = InternalMeco.getInstance().getConfigDelegate();
                if (configDelegate != null) {
                    return configDelegate.getConfig(key, defaultValue);
                }
                return defaultValue;
            }

            @Override
            public String getFileHash(File file) {
                return MecoFs.getFileHash(file);
            }

            @Override
            public Handler createHandler(Looper looper) {
                MecoDelegate delegate = InternalMeco.getInstance().getDelegate();
                if (delegate == null || delegate.getThreadDelegate() == null) {
                    return null;
                }
                return delegate.getThreadDelegate().createDexOptimizerHandler(looper);
            }

            @Override
            public void onStart() {
                MecoDex2oatReport.trackMecoDex2oatStart();
            }

            @Override
            public void onSuccess() {
                MecoDex2oatReport.trackMecoDex2oatSuccess();
            }

            @Override
            public void onFail(String errorMsg) {
                MecoDex2oatReport.trackMecoDex2oatFail(errorMsg);
            }

            @Override
            public void execute(Runnable runnable, String tag) {
                MecoThreads.getExecutor().submitDexOptimizeTask(runnable, tag);
            }
        });

    }

    /**
     * Runs from init only when the chosen component passes the quick check, and posts the oat
     * check to a worker thread with no delay.
     */
    private void scheduleDexOptimizeCheck() {
        InternalMeco.getInstance().getDelegate().getThreadDelegate().postOnWorkerThread(this::checkDex2oatComplete, 0);
    }

    private boolean selectMecoCompFromDexs(String A, String B, int expect) {
        /* eg: A = dex_1.0.1.3, B = dex_1.0.1.4 */
        String fullA = A.replace("dex_", "");
        String fullB = B.replace("dex_", "");

        if (!fullA.contains(".")) fullA = MecoFs.getVersionPrefix() + fullA;
        if (!fullB.contains(".")) fullB = MecoFs.getVersionPrefix() + fullB;
        MLog.i(TAG, "selectMecoCompFromDexs, otherVersion:%s, currVersion:%s", fullA, fullB);
        return CompVersionComparator.compareVersions(fullB, fullA) == expect;
    }

    /**
     * Keeps at most one directory. After MecoFs.sortDexDirs orders the array, each entry before
     * the first one that passes isAvailableQuick is deleted as invalid. The first passing entry is
     * kept, and every entry after it is deleted. An exception from any deletion is logged and ends
     * the loop, so later entries stay.
     */
    private void saveHighestValidDex(File[] files) {
        try {
            MecoFs.sortDexDirs(files, true);
            if (files != null && files.length > 0) {
                boolean hasValid = false;
                for (File file : files) {
                    if (hasValid) {
                        MLog.i(TAG, "saveHighestValidDex, hasValid, higher: deleting %s",
                                file.getAbsolutePath());
                        deleteComponentDir(file);
                    } else {
                        if (new DirMecoComponent(file.getAbsolutePath()).isAvailableQuick()) {
                            hasValid = true;
                        } else {
                            // delete invalid dir
                            MLog.i(TAG, "saveHighestValidDex, higher: deleting %s", file.getAbsolutePath());
                            deleteComponentDir(file);
                        }
                    }
                }
            }
        } catch (Exception e) {
            MLog.e(TAG, "saveHighestValidDex", e);
        }
    }

    /**
     * Waits 20000 ms before pruning, under the same executor tag that notifyUpdate and the
     * temp-dir cleanup use.
     */
    private void scheduleDeleteUselessComponents() {
        // delay delete
        MecoThreads.execSingleScheduled(this::deleteUselessComponents, "Meco#MecoComponentMgr", 20000);
    }

    /**
     * When the vita-delete flag is on, loads the directory's stored extra data and asks the
     * provider to delete the matching component before the directory itself is removed. The
     * directory is removed whether or not the flag is on, and an IOException from the removal
     * reaches the caller.
     */
    private void deleteComponentDir(File file) throws IOException {
        if (isDeleteVitaCompEnabled()) {
            MecoComponent mecoComponent = new DirMecoComponent(file.getAbsolutePath());
            mecoComponent.loadDataToProperties();
            String absoluteFilePath = file.getAbsolutePath();
            Map<String, String> deleteExtraData = mecoComponent.getCompExtraData();
            MLog.i(TAG, "deleteVitaComp: delete comp path: %s, compInfo: %s", absoluteFilePath, deleteExtraData);
            if (componentProvider != null) {
                componentProvider.deleteComponent(deleteExtraData);
            }
        }
        FileUtils.deleteDirectory(file);
    }


    private boolean isDeleteVitaCompEnabled() {
        return deleteVitaCompEnabled != null ? deleteVitaCompEnabled : false;
    }

    /**
     * Boolean.parseBoolean yields true only for "true", ignoring case. Without an AB config the
     * field is left as it was, which is null on first init.
     */
    private void loadDeleteVitaCompConfig() {
        ConfigSource configDelegate = ErrorReporter.getAbConfig();
        if (configDelegate != null) {
            deleteVitaCompEnabled = Boolean.parseBoolean(configDelegate.getExpValue("ab_delete_vita_comp_6350", "false"));
        }
    }

    /**
     * True only when the experiment value is "true", ignoring case; a missing config delegate or
     * any other value gives false.
     */
    private boolean getConfigBoolean(String key) {
        ConfigSource configDelegate = InternalMeco.getInstance().getConfigDelegate();
        if (configDelegate == null) {
            MLog.i(TAG, key + "is false, configDelegate == null");
            return false;
        }

        return "true".equalsIgnoreCase(configDelegate.getExpValue(key, "false"));
    }

    /**
     * A link is made only when all three hold: the real plugin name is not SystemWebView.apk,
     * nothing exists yet at the plugin-name path, and the create-link experiment is on.
     */
    private boolean shouldCreateLink(MecoComponent component, File targetFile) {
        return !TextUtils.equals(component.getConfig().getRealPluginName(), "SystemWebView.apk") &&
                !targetFile.exists() &&
                getConfigBoolean("ab_meco_create_link_when_copy");
    }

    /**
     * With a quick-available current component, splits the other dex directories by their
     * comparison with the current directory name. All entries in the first group are deleted, and
     * the second group is reduced to one survivor. The current directory compares equal, so it is
     * in neither group and is never touched here. Without an available component, every entry in
     * the dexs directory goes to saveHighestValidDex, leaving at most one.
     */
    private void deleteUselessComponents() {
        String srcDir = MecoFs.getDexsDir(context);
        // delete lower
        if (curComponent != null && curComponent.isAvailableQuick()) {
            File curDexDir = new File(curComponent.getSrcDirPath());
            File mecoDir = new File(srcDir);
            // Selects entries for which compareVersions(current, entry) returns 1. Every entry
            // name passes through the comparator, including ones that do not start with "dex_".
            File[] lowerFiles = mecoDir.listFiles((dir, name) -> isHigherComponentDir(curDexDir, dir, name));
            if (lowerFiles != null && lowerFiles.length > 0) {
                for (File file : lowerFiles) {
                    MLog.i(TAG, "deleteUselessComponents, lower: deleting %s", file.getAbsolutePath());
                    try {
                        deleteComponentDir(file);
                    } catch (Exception e) {
                        MLog.e(TAG, "deleteUselessComponents, deleteDirectory:", e);
                    }
                }
            }
            // delete higher & save highest
            saveHighestValidDex(new File(srcDir).listFiles((dir, name) -> isLowerComponentDir(curDexDir, dir, name)));

        } else {
            // no current component, save highest
            File[] allDirs = new File(srcDir).listFiles();
            saveHighestValidDex(allDirs);
        }
    }

    /**
     * Passes expect -1 to selectMecoCompFromDexs, with the entry name as the other version and the
     * current directory name as the current one.
     */
    private boolean isLowerComponentDir(File curDexDir, File dir, String name) {
        return selectMecoCompFromDexs(name, curDexDir.getName(), -1);
    }

    /**
     * Same as isLowerComponentDir but with expect 1.
     */
    private boolean isHigherComponentDir(File curDexDir, File dir, String name) {
        return selectMecoCompFromDexs(name, curDexDir.getName(), 1);
    }

    /**
     * Returns if init has not run. If the current apk has no optimized output yet, posts the
     * not-complete report to a worker thread after 5000 ms.
     */
    private void checkDex2oatComplete() {
        if (curComponent == null) {
            return;
        }
        boolean isOatExist = dexOptimizer.isOptimized(curComponent.getApkFilePath());
        if (!isOatExist) {
            InternalMeco.getInstance().getDelegate().getThreadDelegate().postOnWorkerThread(ComponentUpdateReport::dex2oatNotComplete, 5000);
        }
    }

    /**
     * Runs the optimizer inline and reports its duration under "dex_2_oat", then logs and reports
     * success. Its readOnly flag receives the auto-read flag from postNotifyUpdateSuccess.
     */
    private void notifyUpdateSuccess(String curDexDir, long newTimeStamp, MecoComponent component, boolean readOnly) {
        long dex2oatBegin = System.currentTimeMillis();
        triggerDexOptimizer(curDexDir);
        long dex2oatEnd = System.currentTimeMillis();
        MecoCompUpdateReport.tackMecoUpdateTimeCost(dex2oatEnd - dex2oatBegin, "dex_2_oat");

        MLog.i(TAG, "notifyUpdate: update success, timestamp %d, version %s", newTimeStamp, component.getVersion());
        MecoCompUpdateReport.trackMecoUpdateSuccess(readOnly);
    }

    /**
     * Removes the whole temp dex tree, including candidate_comp_ directories left by earlier
     * notifyUpdate runs. Failures are only logged.
     */
    private void deleteAllHistoryTempComp() {
        try {
            FileUtils.deletePath(MecoFs.getDexTempDir(context));
            MLog.i(TAG, "deleteAllHistoryTempComp finish.");
        } catch (Exception e) {
            MLog.e(TAG, "deleteAllHistoryTempComp:", e);
        }
    }

    /**
     * Runs on a worker thread, posted by scheduleLoadCurComponent from init, so loading a
     * component's properties does not block init.
     */
    private void loadCurComponentProperties() {
        if (curComponent != null) {
            curComponent.loadDataToProperties();
        }
    }

    public static MecoComponentMgr getInstance() {
        return instance;
    }

    private void scheduleLoadCurComponent() {
        InternalMeco.getInstance().getDelegate().getThreadDelegate().postOnWorkerThread(this::loadCurComponentProperties, 0);
    }

    private void scheduleDeleteHistoryTempComp() {
        MecoThreads.execSingleScheduled(this::deleteAllHistoryTempComp, "Meco#MecoComponentMgr", 20000);
    }

    /**
     * Checks nothing while the current component fails the quick check. Otherwise it schedules a
     * full isAvailable check once the time since the stored verify timestamp exceeds the remote
     * component getBuild value, with getMajor as the delay. With no stored timestamp (0), the
     * difference is the current epoch milliseconds. The timestamp is written when the task starts,
     * so a run that does not finish still counts. A component that fails the full check is marked
     * illegal.
     */
    private void tryToVerifyFullMd5() {
        long lastVerifyTimestamp = EnvironmentUtil.getLong("last_verify_full_md5_timestamp",
                0L);
        if (!isAvailable()) {
            return;
        }
        if (System.currentTimeMillis() - lastVerifyTimestamp > MecoConfigManager.getInstance().getRemoteConfig().getComponent().getBuild()) {
            MLog.i(TAG, "tryToVerifyFullMd5: schedule verify task");
            MecoThreads.execScheduled(new Runnable() {
                @Override
                public void run() {
                    EnvironmentUtil.putLong2("last_verify_full_md5_timestamp",
                            System.currentTimeMillis());
                    MecoComponent curComp = getAvailableComponent();
                    if (curComp != null) {
                        if (!curComp.isAvailable()) {
                            MLog.w(TAG, "tryToVerifyFullMd5.run: full md5 verify failed");
                            curComp.markIllegal();
                        }
                    }
                    MLog.i(TAG, "tryToVerifyFullMd5.run: verify task executed");
                }
            }, "Meco#tryToVerifyFullMd5",
                    MecoConfigManager.getInstance().getRemoteConfig().getComponent().getMajor());
        }

    }

    /**
     * Schedules an auto-read notifyUpdate(true) when the current component fails the quick check,
     * or when more than the remote getPatch interval has passed since the last auto-read. The
     * delay is getMinor. The timestamp is stored before scheduling, so repeated inits inside that
     * interval do not queue extra reads while the component is available. curComponent is
     * dereferenced directly, which relies on init having assigned it.
     */
    private void tryToReadComponent() {
        if (!curComponent.isAvailableQuick()
           || (System.currentTimeMillis() - EnvironmentUtil.getLong("last_auto_read_component_timestamp", 0L))
                > MecoConfigManager.getInstance().getRemoteConfig().getComponent().getPatch()) {

            MLog.i(TAG, "tryToReadComponent: post notifyUpdate task");
            EnvironmentUtil.putLong2("last_auto_read_component_timestamp", System.currentTimeMillis());
            MecoThreads.execScheduled(new Runnable() {
                @Override
                public void run() {
                    MLog.i(TAG, "tryToReadComponent.run: execute notifyUpdate");
                    notifyUpdate(true);
                }
            }, "Meco#tryToReadComponent",
                    MecoConfigManager.getInstance().getRemoteConfig().getComponent().getMinor());
        }
    }


    /**
     * Installs the verified incoming component at targetComponentDir and returns whether it
     * succeeded. It marks the component for update, clears the target path, and starts dex
     * optimization of the temp directory. In flat layout the provider moves the files and this
     * method rearranges them; otherwise the temp directory is renamed. Only on success is the
     * provider timestamp stored, which later lets notifyUpdate skip the same input.
     */
    private boolean moveComponent(String tmpIncomingCompDir, MecoComponent curComp,
                                  File targetFile, String targetComponentDir, boolean isAutoRead, long newTimestamp ) {
        curComp.markUpdate();
        try {
            // *** delete target path first ***
            FileUtils.deletePath(targetComponentDir);
        } catch (Exception e) {
            MLog.e(TAG, "notifyUpdate: delete " + targetComponentDir + " failed", e);
        }
        // In flat layout, puts a link named by the real plugin name inside the temp directory,
        // tied to the incoming apk path, so the optimizer finds an apk file there.
        if (flatLayout) {
            FileUtils.createSymlink(new File(curComp.getApkFilePath()),
                    new File(tmpIncomingCompDir, curComp.getConfig().getRealPluginName()));
        }
        // Off the main thread, optimization runs inline here, so it finishes before the odex and
        // oat entries are renamed out of the temp directory below.
        postNotifyUpdateSuccess(tmpIncomingCompDir, isAutoRead, newTimestamp, curComp);
        boolean success;
        if (flatLayout) {
            if (targetFile.exists()) {
                FileUtils.deleteFile(targetFile);
                MecoCompUpdateReport.tackMecoUpdateMoveComp(isAutoRead, "delete exist target");
            }
            // make sure targetComponentDir exists
            FileUtils.createFile(new File(targetComponentDir, "markUpdate"));
            // Created before the provider move and deleted only after every rename below, so the
            // directory keeps this marker if the sequence stops early. In flat layout, init
            // chooses its directory through findLatestNotMovingDir.
            File movingFile = new File(targetComponentDir, "moving");
            FileUtils.createFile(movingFile);
            // The provider reports success as the value 1; any other value takes the failure
            // branch.
            success = componentProvider.moveComponent(targetComponentDir) == 1;
            MLog.i(TAG, "vita moveComp done:" + success);
            if (success) {
                // The provider places files in an arm64flat subdirectory. They are renamed up into
                // the target directory, then arm64flat is replaced by a symlink.
                File[] moveFiles = new File(targetComponentDir + File.separator + "arm64flat").listFiles();
                if (moveFiles == null) {
                    MLog.i(TAG, "no file in %s", new File(targetComponentDir, "arm64flat").getPath());
                    MecoCompUpdateReport.tackMecoUpdateMoveComp(isAutoRead, "move comp flat is empty");
                    // Returns before the timestamp is stored and before the shared failure
                    // reporting runs; this case is reported only as "move comp flat is empty".
                    return false;
                }

                for (File file : moveFiles) {
                    MLog.i(TAG, "move %s to %s:", file.getAbsolutePath(), new File(targetComponentDir, file.getName()).getPath());
                    FileUtils.rename(file.getAbsolutePath(), new File(targetComponentDir, file.getName()).getPath());
                }
                FileUtils.deleteFile(new File(targetComponentDir + File.separator + "arm64flat"));

                // move apk needs creating flat dir
                FileUtils.createSymlink(targetFile, new File(targetComponentDir + File.separator + "arm64flat"));

                // 当前需要手动创建一下
                ComponentFileUtils.createSymlink(new File(targetFile, "SystemWebView.apk").getPath(),
                        MecoFs.getApkLinkPath(targetComponentDir));

                // move apk finish, delete original dir
                FileUtils.deleteQuietly(new File(tmpIncomingCompDir, curComp.getConfig().getRealPluginName()));

                // move other files
                FileUtils.rename(tmpIncomingCompDir + File.separator + "odex", targetComponentDir + File.separator + "odex");
                // Each of odex, oat and compExtraData is moved by rename from its source directory
                // into the target directory.
                FileUtils.rename(tmpIncomingCompDir + File.separator + "oat", targetComponentDir + File.separator + "oat");
                FileUtils.rename(curComp.getSrcDirPath() + File.separator + "compExtraData", targetComponentDir + File.separator + "compExtraData");
                FileUtils.deleteFile(movingFile);
            }
        } else {
            // Non-flat install is one rename of the whole temp directory to the versioned target,
            // so notifyUpdate's later temp delete finds nothing left there.
            success = FileUtils.rename(tmpIncomingCompDir, targetComponentDir);
        }
        if (success) {
            File srcFile = new File(targetComponentDir, curComp.getConfig().getPluginName());
            if (shouldCreateLink(curComp, srcFile)) {
                if (FileUtils.createSymlink(new File(targetComponentDir, curComp.getConfig().getRealPluginName()), srcFile)) {
                    MLog.i(TAG, "create symlink :" + targetComponentDir + "SystemWebView.apk");
                }
            }
            // update timestamp in sp
            EnvironmentUtil.putLong2(MECO_SP_KEY_LAST_COMP_TIMESTAMP, newTimestamp);
        } else {
            MLog.w(TAG, "notifyUpdate: rename fail");
            // The ComponentUpdateReport counter is raised only for updates not started by
            // auto-read; both kinds go to MecoCompUpdateReport, under a reason that depends on the
            // layout.
            if (!isAutoRead) {
                ComponentUpdateReport.renameFailed();
            }
            if (flatLayout) {
                MecoCompUpdateReport.tackMecoUpdateMoveComp(isAutoRead, "move comp return failed");
            } else {
                MecoCompUpdateReport.trackMecoUpdateFailed(isAutoRead, "rename failed");
            }
        }
        return success;

    }

    /**
     * On the main looper, the work goes to the scheduled executor with zero delay so dex
     * optimization does not run on the UI thread. On any other thread it runs before this method
     * returns.
     */
    private void postNotifyUpdateSuccess(String curDexDir, boolean isAutoRead, long newTimeStamp, MecoComponent curComp) {
        Runnable notifyUpdate = () -> notifyUpdateSuccess(curDexDir, newTimeStamp, curComp, isAutoRead);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // delay in main thread
            MecoThreads.execSingleScheduled(notifyUpdate, "Meco#MecoComponentMgr", 0);
        } else {
            // run in current thread
            notifyUpdate.run();
        }

    }

    /**
     * An empty or null path is skipped, and deletion errors are only logged so they never fail the
     * update.
     */
    private void deleteTempCompDir(String tmpIncomingCompDir) {
        try {
            if (TextUtils.isEmpty(tmpIncomingCompDir)) {
                MLog.i(TAG, "deleteTempCompDir: dir is null");
                return;
            }
            // delete incoming temp component
            FileUtils.deletePath(tmpIncomingCompDir);
        } catch (Exception e) {
            MLog.e(TAG, "notifyUpdate: delete temp dir failed", e);
        }
    }

    /**
     * Must run before notifyUpdate, which needs the context and provider set here. The vita-delete
     * config is loaded before any pruning is scheduled, and the optimizer is built before
     * scheduleDexOptimizeCheck can use it. Every branch assigns curComponent before
     * tryToReadComponent dereferences it.
     */
    public void init(final Context context, MecoComponentProvider componentProvider) {
        this.context = context;
        this.componentProvider = componentProvider;

        loadDeleteVitaCompConfig();

        String curDexDir;
        flatLayout = this.componentProvider.isFlatLayout();
        if (flatLayout) {
            curDexDir = MecoFs.findLatestNotMovingDir(context);
        } else {
            curDexDir = MecoFs.findLatestNotMarkedUpdateDir(context);
        }

        MLog.i(TAG, "init: curCompDir %s", curDexDir);

        initDexOptimizer();

        if (!TextUtils.isEmpty(curDexDir)) {
            curComponent = new DirMecoComponent(curDexDir);
            // Clears the update marker on the chosen directory before its quick availability
            // check.
            curComponent.deleteMarkUpdate();

            if (curComponent.isAvailableQuick()) {
                scheduleDexOptimizeCheck();
            } else {
                // curComponent 不可用
                curComponent = new DummyMecoComponent();
            }
        } else {
            // can't find curComponent, may first run
            curComponent = new DummyMecoComponent();
        }

        scheduleLoadCurComponent();

        scheduleDeleteHistoryTempComp();

        tryToReadComponent();

        tryToVerifyFullMd5();

        scheduleDeleteUselessComponents();
    }

    /**
     * Queues the whole update on the scheduled executor with zero delay. Every early return inside
     * the try still reaches the finally block, so the provider's release runs on every exit,
     * including a failed lock or a timestamp prune. The success flag passed to release is false
     * for lock, input and IO failures and for a failed move. It is true when the incoming version
     * is not newer or the target already holds an equal or newer version.
     */
    public void notifyUpdate(boolean isAutoRead) {
        MecoThreads.execSingleScheduled(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    MLog.w(TAG, "notifyUpdate: call init first");
                    return;
                }
                if (componentProvider == null) {
                    MLog.w(TAG, "notifyUpdate: null componentProvider");
                    return;
                }
                String curDexDir = null;
                boolean success = true, move = false;
                if (!isAutoRead) {
                    ComponentUpdateReport.recvUpdateNotify();
                }
                MecoCompUpdateReport.trackMecoRCVDUpdate(isAutoRead);
                MecoComponentUpdateTimecostInfo.MecoComponentUpdateTimecostInfoBuilder builder = MecoComponentUpdateTimecostInfo.MecoComponentUpdateTimecostInfoBuilder.aMecoComponentUpdateTimecostInfo();
                Stopwatch stopwatch = null;
                MecoComponent incomingComp = null;
                ComponentInput componentInput = null;
                try {
                    stopwatch = Stopwatch.createStarted();
                    if (!componentProvider.lock()) {
                        MLog.w(TAG, "notifyUpdate: lock failed");
                        if (!isAutoRead) {
                            ComponentUpdateReport.lockFailed();
                        }
                        MecoCompUpdateReport.trackMecoUpdateFailed(isAutoRead, "lock failed");
                        success = false;
                        return;
                    }
                    builder.withLock(stopwatch.getElapsedMillis());
                    stopwatch = Stopwatch.createStarted();
                    long newTimestamp = componentProvider.lastModified();
                    long curTimeStamp = EnvironmentUtil.getLong(MECO_SP_KEY_LAST_COMP_TIMESTAMP, 0);
                    // A timestamp of zero or less is never pruned; otherwise it must be strictly
                    // greater than the stored one. Example: with 1000 stored, 1000 is pruned, 1001
                    // goes on, and 0 goes on.
                    if (newTimestamp <= 0 || newTimestamp > curTimeStamp) {
                        MLog.i(TAG, "notifyUpdate: begin %d", newTimestamp);
                    } else {
                        MLog.w(TAG, "notifyUpdate: pruned by timestamp, timestamp %d, last timestamp %d",
                                newTimestamp, curTimeStamp);
                        MecoCompUpdateReport.trackMecoUpdateFailed(isAutoRead, "pruned by timestamp");
                        return;
                    }

                    componentInput = componentProvider.getInputStream();

                    if (componentInput == null) {
                        MLog.w(TAG, "notifyUpdate: getInputStream return null");
                        // The read-failure counter here is raised for auto-read updates too,
                        // unlike the other ComponentUpdateReport calls in this method.
                        ComponentUpdateReport.readFailed();
                        MecoCompUpdateReport.trackMecoUpdateFailed(isAutoRead, "get input stream failed");
                        success = false;
                        return;
                    }

                    // nanoTime in the name gives each run its own candidate directory, and
                    // deleteAllHistoryTempComp clears leftovers at the next init.
                    String tmpIncomingCompDir = MecoFs.createTempDexDir(context, "candidate_comp_" + System.nanoTime());

                    if (componentInput instanceof FileComponentInput) {
                        // The flat layout builds the component without a target directory; the
                        // other layout copies it into the temp directory. Any other input type
                        // leaves incomingComp null, which the validity check below rejects.
                        incomingComp = flatLayout ? new FlatMecoComponent((FileComponentInput) componentInput)
                                : new FlatMecoComponent((FileComponentInput) componentInput, tmpIncomingCompDir);
                        // A failed copy is only reported here; the quick check below decides
                        // whether the run stops.
                        if (incomingComp != null && !incomingComp.isComponentExist()) {
                            MecoCompUpdateReport.trackMecoUpdateFailed(isAutoRead, "copy fail");
                        }
                    } else {
                        // should not run here
                        MLog.e(TAG, "invalid ComponentInput type, this code should never run in normal case");
                    }

                    builder.withIo(stopwatch.getElapsedMillis());
                    stopwatch = Stopwatch.createStarted();

                    if (incomingComp == null || !incomingComp.isAvailableQuick()) {
                        MLog.w(TAG, "notifyUpdate: invalid comp");
                        if (!isAutoRead) {
                            ComponentUpdateReport.verifyFailed();
                        }
                        MecoCompUpdateReport.trackMecoUpdateFailed(isAutoRead, "invalid comp");
                        success = false;
                        deleteTempCompDir(tmpIncomingCompDir);
                        return;
                    }

                    builder.withVerify(stopwatch.getElapsedMillis());
                    stopwatch = Stopwatch.createStarted();

                    // An incoming version equal to or lower than an available current one is
                    // discarded. success stays true, so the provider sees a normal release.
                    if (curComponent != null && curComponent.isAvailableQuick()
                        && curComponent.compareTo(incomingComp) >= 0) {

                        //comingVersion <= currentVersion
                        MLog.w(TAG, "notifyUpdate: get downgrade component, coming version %s, curVersion %s",
                                incomingComp.getVersion(), curComponent.getVersion());
                        if (!isAutoRead) {
                            ComponentUpdateReport.recvVersionBelowCurrent();
                        }
                        if (curComponent.compareTo(incomingComp) == 0) {
                            MecoCompUpdateReport.trackMecoUpdateFailed(isAutoRead, "rcvd version equals current");
                        } else {
                            MecoCompUpdateReport.trackMecoUpdateFailed(isAutoRead, "rcvd version lower than current");
                        }
                        success = true;
                        builder.withRename(stopwatch.getElapsedMillis());
                        deleteTempCompDir(tmpIncomingCompDir);
                        return;
                    }

                    // The target directory is named from the incoming version. If it already holds
                    // a component that compares equal or higher, the temp copy is dropped without
                    // moving.
                    String targetComponentDir = MecoFs.getDexDir(context, String.valueOf(incomingComp.getVersion()));
                    File targetFile = new File(targetComponentDir);
                    if (targetFile.exists()) {
                        DirMecoComponent exitedComp = new DirMecoComponent(targetComponentDir);
                        if (exitedComp.compareTo(incomingComp) >= 0) {
                            MLog.w(TAG, "notifyUpdate:run: target path already exist %s", targetComponentDir);
                            MecoCompUpdateReport.trackMecoUpdateFailed(isAutoRead, "target path already exist");
                            success = true;
                            builder.withRename(stopwatch.getElapsedMillis());
                            deleteTempCompDir(tmpIncomingCompDir);
                            return;
                        }
                    }
                    success = moveComponent(tmpIncomingCompDir, incomingComp, targetFile, targetComponentDir
                                                , isAutoRead, newTimestamp);
                    if (success) {
                        move = true;
                    } else {
                        success = false;
                    }
                    builder.withRename(stopwatch.getElapsedMillis());
                    // The final result equals whether moveComponent succeeded.
                    success = move;
                    deleteTempCompDir(tmpIncomingCompDir);
                } catch (IOException e) {
                    MLog.e(TAG, "notifyUpdate: read component failed", e);
                    if (!isAutoRead) {
                        ComponentUpdateReport.readFailed();
                    }

                    if (flatLayout) {
                        MecoCompUpdateReport.tackMecoUpdateMoveComp(isAutoRead, "move comp IO failed");
                    } else {
                        MecoCompUpdateReport.trackMecoUpdateFailed(isAutoRead, "read component failed");
                    }
                    // read component failed, meco update fail
                    success = false;
                } finally {
                    // After a move, the directory reported to the provider is looked up again with
                    // findLatestNotMarkedUpdateDir.
                    String dirPath;
                    if (move) {
                        dirPath = MecoFs.findLatestNotMarkedUpdateDir(context);
                    } else {
                        dirPath = curDexDir;
                    }
                    componentProvider.release(componentInput, dirPath, success);
                    if (stopwatch != null) {
                        stopwatch.getElapsedMillis();
                    }
                    // The timing breakdown is sent only for updates not started by auto-read.
                    if (!isAutoRead) {
                        builder.build().asyncReport();
                    }
                }
            }
        }, "Meco#MecoComponentMgr", 0);
    }

    /**
     * Uses only the quick check; the full check runs in the task scheduled by tryToVerifyFullMd5.
     */
    public boolean isAvailable() {
        return curComponent != null && curComponent.isAvailableQuick();
    }

    /**
     * 返回当前component的文件是否存在。
     */
    public boolean isComponentExist() {
        return curComponent != null && curComponent.isComponentExist();
    }

    /**
     * Returns null rather than a component that fails the quick check, so callers must test for
     * null.
     */
    public MecoComponent getAvailableComponent() {
        if (!isAvailable()) {
            MLog.w(TAG, "getAvailableComponent: do not have available component");
            return null;
        }
        return curComponent;
    }
}
