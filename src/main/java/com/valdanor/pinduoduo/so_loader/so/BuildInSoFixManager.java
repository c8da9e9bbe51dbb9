/*
 * Repairs built-in native libraries whose load failed with a bad-ELF or not-found error by copying
 * the library out of the APK again into a versioned directory under the so directory.
 * handleException is the entry point. It matches the error text, skips libraries already handled
 * in this process, records the failure in a key-value store, and then runs runFixTask inline,
 * posts it to a background handler, or defers the record to pendingReports, depending on the
 * thread and whether the library is a cold-start one. checkRemainTasks later registers the AB
 * listeners that create or delete marker config files, runs the deferred records, and cleans up or
 * retries the stored records. The enable mode is read once per process from those marker files.
 * Records live in a multi-process MMKV store, and the code switches to an in-memory store once
 * MMKV itself fails to load.
 */
package com.valdanor.pinduoduo.so_loader.so;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.util.DeviceUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory.MmkvStoreBuilder;
import com.valdanor.pinduoduo.kv.KvStoreFactory.ProcessMode;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.pinduoduo.so_loader.SoFileWriter;
import com.valdanor.pinduoduo.so_loader.SoReportMgr;
import com.valdanor.pinduoduo.so_loader.SoUtil;
import com.valdanor.pinduoduo.so_loader.util.SoFileUtils;
import com.valdanor.pinduoduo.so_loader.util.TagUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 内置so修复管理类，主要负责被污染的so修复，替换成功后status为3。
 */
public class BuildInSoFixManager {
    /**
     * Cold-start libraries never get a fix task from handleException. On the main thread only
     * their error record is queued in pendingReports, and off the main thread it is written at
     * once. checkRemainTasks retries them later.
     */
    private static final Set<String> coldStartSoNames = new HashSet<>(Arrays.asList("tellevik", "boost_multidex", "dokodoor", "mmkv", "c++_shared", "marsxlog"));
    /**
     * Monitor for the double-checked lazy creation of the MMKV-backed store in getStore.
     */
    public static final Object lock = new Object();

    /**
     * Maps a library name to the JSON of its BuildInSoInfo record. Both implementations below are
     * used interchangeably through getStore.
     */
    private interface BuildInSoStore {
        /**
         * 存入key-value，value为null时为删除
         */
        void putValue(String key, String value);

        String getValue(String key);

        void removeValue(String key);

        List<String> getKeys();

        void clearAll();
    }

    private static class BuildInSoMemoryStore implements BuildInSoStore {
        private final ConcurrentHashMap<String, String> infoMap = new ConcurrentHashMap<>();

        @Override
        public void putValue(String key, String value) {
            // An empty or null value deletes the key, as the interface requires. This also keeps
            // null out of the ConcurrentHashMap, which rejects null values.
            if (TextUtils.isEmpty(value)) {
                infoMap.remove(key);
            } else {
                NullSafeOps.safeConcurrentMapPut(infoMap, key, value);
            }
        }

        @Override
        public String getValue(String key) {
            return (String) NullSafeOps.safeConcurrentMapGet(infoMap, key);
        }

        @Override
        public void removeValue(String key) {
            infoMap.remove(key);
        }

        @Override
        public List<String> getKeys() {
            // Returns a new list rather than a live key view, so checkRemainTasks can remove
            // entries while it walks the keys. Empty keys are left out.
            ArrayList<String> list = new ArrayList<>();
            Set<String> keys = ((AbstractMap<String, String>) infoMap).keySet();
            if (keys.size() > 0) {
                for (String key : keys) {
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    list.add(key);
                }
            }
            return list;
        }

        @Override
        public void clearAll() {
            infoMap.clear();
        }
    }

    private static class BuildInSoKvStore implements BuildInSoStore {
        /**
         * Multi-process mode under the id "build_in_so", so records survive restarts and are
         * shared between the app's processes.
         */
        private final KvStore kvStore = new MmkvStoreBuilder(BizModule.BS, "build_in_so").setProcessMode(ProcessMode.multiProcess).build();

        @Override
        public void putValue(String key, String value) {
            kvStore.putString(key, value);
        }

        @Override
        public String getValue(String key) {
            return kvStore.getString(key);
        }

        @Override
        public void removeValue(String key) {
            kvStore.remove(key);
        }

        @Override
        public List<String> getKeys() {
            ArrayList<String> list = new ArrayList<>();
            // A null key array from the store is treated the same as an empty one.
            String[] keys = kvStore.getAllKeys();
            if (keys != null && keys.length > 0) {
                for (String key : keys) {
                    if (TextUtils.isEmpty(key))
                        continue;
                    list.add(key);
                }
            }
            return list;
        }

        @Override
        public void clearAll() {
            kvStore.clear();
        }

    }

    /**
     * Created on first use by getStore. It is volatile so the double-checked locking there
     * publishes a fully built instance.
     */
    private static volatile BuildInSoStore store = null;
    /**
     * Fallback used once useMemoryStore is true. Its contents last only for the current process.
     */
    private static final BuildInSoStore memoryStore = new BuildInSoMemoryStore();

    /**
     * 0 means not yet computed. Otherwise it holds 1 (enable), 2 (disable) or 3 (rollback), as
     * read by computeEnableMode.
     */
    private static volatile int enableMode = 0;

    /**
     * Set before the listeners are registered, so repeated calls to checkRemainTasks do not
     * register them again.
     */
    private static volatile boolean abListenerRegistered = false;

    /**
     * Dynamic rules are read from disk at most once per process. Later changes to
     * buildInRule.config take effect in the next process.
     */
    private static volatile boolean buildInRulesLoaded = false;

    /**
     * Validated rules from buildInRule.config. Their simple rule feeds the substring check in
     * handleException, and their regExp feeds matchErrorRules.
     */
    private static final CopyOnWriteArrayList<BuildInSoRuleInfo> buildInRules = new CopyOnWriteArrayList<>();

    /**
     * Plain substring checks used by handleException only to decide whether an error message is
     * worth handling at all.
     */
    private static final String[] errorKeywords = {
            "has bad ELF magic",
            ".so\" not found",
            "not a valid ELF",
    };

    /**
     * A match must also contain libName. For lib "foo" and the message dlopen failed: "libfoo.so"
     * not found, the second pattern finds "libfoo.so" not found, which contains "foo". The check
     * is a substring test, so a lib named "oo" would match too.
     */
    private static final String[] errorRegExps = new String[]{
            "lib[\\w-+]+\\.so\\\" has bad ELF magic",
            "\\\"lib[\\w-+]+\\.so\\\" not found",
            "not a valid ELF[\\w\\s]+:[\\w\\s/\\.-]+lib[\\w-+]+\\.so",
    };

    /**
     * Error-record tasks for cold-start libraries that failed on the main thread. They are run and
     * cleared by checkRemainTasks.
     */
    private static final CopyOnWriteArrayList<Runnable> pendingReports = new CopyOnWriteArrayList<>();

    // 当次进程中处理过的库，用于去重
    private static final CopyOnWriteArraySet<String> handledLibs = new CopyOnWriteArraySet<>();

    /**
     * Rollback counts as disabled here. checkRemainTasks then wipes every stored record.
     */
    public static boolean isBuildInSoFixDisabled() {
        int enableMode = getEnableMode();
        return enableMode == 2 || enableMode == 3;
    }

    private static BuildInSoStore getStore() {
        // mmkv加载出错后改用memoryStore
        if (UnboxGuard.unboxBoolean(useMemoryStore.get())) {
            return memoryStore;
        }
        if (store == null) {
            synchronized (lock) {
                if (store == null) {
                    store = new BuildInSoKvStore();
                }
            }
        }
        return store;
    }

    /**
     * Set by handleException when the failing library is mmkv itself, since MMKV cannot hold the
     * records in that case.
     */
    private static final AtomicReference<Boolean> useMemoryStore = new AtomicReference<>(false);

    /**
     * Locks on the interned string libName + "_build_in", so attempts for the same library from
     * different threads run one at a time while different libraries proceed in parallel. Returns
     * the path of a library whose MD5 matches the record, or null. The outcome is written into
     * reporter.
     */
    private static String runFixTask(String libName, SoInfoState reporter) {
        synchronized ((libName + "_build_in").intern()) {
            try {
                // A null result means there is nothing to do. Otherwise the record either has
                // status 2 or 3 (already done) or has just been marked as status 1.
                BuildInSoInfo validInfo = prepareFixInfo(libName, reporter);
                if (validInfo == null) {
                    return null;
                }

                logFixTask(libName, validInfo, "start fix task");
                // For libName "foo", vVersion "v1" and md5 "abc", the session name is
                // "libfoo_v1_abc". The target becomes <soDir>/libfoo_v1_abc/libfoo.so.
                String soBaseName = "lib" + libName;
                String soFullName = soBaseName + ".so";
                String soDir = PddSoLoader.getSoDirPath();
                String sessionName = "lib" + libName + "_" + validInfo.vVersion + "_" + validInfo.md5;
                String pattern;
                if (PddSoLoader.isShortMode()) {
                    // Short mode drops the last 24 characters of the session name before it
                    // becomes the directory name.
                    sessionName = sessionName.substring(0, sessionName.length() - 24);
                }
                pattern = soDir + "/" + sessionName;
                String soPath = pattern + "/" + soFullName;
                long costMs = System.currentTimeMillis();
                String mismatchReason = null;
                // The copy runs only when the target is missing and the record is not status 2 (no
                // fix needed). A status 3 record whose file has since disappeared is copied again.
                if (!new File(soPath).exists() && validInfo.status != 2) {
                    mismatchReason = copySoFromApk(libName, reporter, validInfo, pattern, soPath);
                }

                // 成功
                if (new File(soPath).exists()) {
                    String realMd5 = SoUtil.getFileMd5(soPath);
                    if (!TextUtils.isEmpty(realMd5) && realMd5.equalsIgnoreCase(validInfo.md5)) {
                        logFixTask(libName, validInfo, "fix success path:" + pattern);
                        // Type 3 was set by prepareFixInfo for an "already done" record. A
                        // verified file in that case becomes 4, and a fresh fix becomes 1.
                        if (reporter.getType() == 3) {
                            reporter.setType(4);
                        } else {
                            reporter.setType(1);
                        }
                        // The elapsed milliseconds of this attempt are stored through setFileSize.
                        reporter.setFileSize(System.currentTimeMillis() - costMs);
                        return soPath;
                    }
                }

                // 失败
                if (reporter.getType() != 3) {
                    reporter.setVirtualVersion(mismatchReason);
                    reporter.setType(2);
                }
                reporter.setFileSize(System.currentTimeMillis() - costMs);
            } catch (Exception e) {
                Logger.e("BuildInSoFixManager", "fixTask err", e);
            }
        }

        return null;
    }

    /**
     * The stored record must parse, be valid and equal the current build's info from
     * SoBuildInfoMap. If not, it is deleted so it cannot trigger a fix for a different build.
     */
    private static BuildInSoInfo prepareFixInfo(String libName, SoInfoState reporter) {
        BuildInSoInfo storedInfo = JSONFormatUtils.fromJson(getStore().getValue(libName), BuildInSoInfo.class);
        if (storedInfo == null) {
            return null;
        }

        if (!storedInfo.isValid()) {
            removeStoredInfo(libName);
            return null;
        }

        BuildInSoInfo curInfo = SoBuildInfoMap.getBuildInSoInfo(libName);
        if (curInfo == null || !curInfo.isValid() || !curInfo.equals(storedInfo)) {
            logFixTask(libName, storedInfo, "illegal data info, clear");
            removeStoredInfo(libName);
            return null;
        }

        reporter.setName(storedInfo.soName);
        reporter.setFlag(storedInfo.loadThread);
        reporter.setVersion(storedInfo.errorMsg);
        reporter.setCompatVersion(storedInfo.version);

        // 2：无需修复；3：已经修复过了；其他：即将修复
        if (2 == storedInfo.status || 3 == storedInfo.status) {
            logFixTask(libName, storedInfo, "already done");
            reporter.setType(3);
            reporter.setVirtualVersion("already done");
            return storedInfo;

        } else if (1 == storedInfo.status) {
            // Throttle for a record already in progress. If it started 10 000 ms ago, the call is
            // skipped. If it started 31 000 ms ago, it is treated as stale and retried.
            if (System.currentTimeMillis() - storedInfo.doTs <= 30 * 1000L) {
                logFixTask(libName, storedInfo, "execute in 30s");
                reporter.setType(3);
                reporter.setVirtualVersion("30s limit");
                return null;
            }
        }

        // The record is marked in progress and saved before rule matching, so attempts within the
        // next 30 s are skipped. If no rule matches, the record is deleted right after.
        storedInfo.status = 1;
        storedInfo.doTs = System.currentTimeMillis();
        saveStoredInfo(storedInfo);

        // Stricter than the keyword check in handleException: a pattern must pin the error to a
        // library name that contains libName.
        boolean canFix = matchErrorRules(libName, storedInfo.errorMsg, reporter);
        logFixTask(libName, storedInfo, "hit rule:" + canFix);
        if (!canFix) {
            reporter.setType(3);
            reporter.setVirtualVersion("not hit");
            removeStoredInfo(libName);
            return null;
        }

        return storedInfo;
    }

    /**
     * Copies the library to a temp file in the session directory. It checks the copy against the
     * recorded md5, then compares it with the installed copy, and renames it into place only when
     * the installed copy differs or is missing. Returns null after a successful rename, otherwise
     * a short reason, and updates the stored status to 2 or 3.
     */
    private static String copySoFromApk(String libName, SoInfoState reporter, BuildInSoInfo validInfo, String parentSoDirPath, String targetSoFilePath) {
        // The ".tmp" suffix and the tag-plus-millisecond name keep the temp file distinct from the
        // final lib<name>.so.
        String sourceFileName = "lib" + libName + "_" + TagUtils.getUniqueTag() + "_" + System.currentTimeMillis() + ".tmp";
        String copyToAbiFilePath = parentSoDirPath + "/" + sourceFileName;
        boolean copyResult = BuildInSoFileUtils.copyLibFromApk(libName, parentSoDirPath, copyToAbiFilePath);
        logFixTask(libName, validInfo, "copySoFileFromApk success:" + copyResult);
        if (!copyResult) {
            return "copy fail";
        }

        File copyFile = new File(copyToAbiFilePath);
        String mismatchReason = null;
        boolean renameResult = false;
        if (!NullSafeOps.safeFileExists(copyFile)) {
            return "copy fail";
        } else {
            String md5 = SoUtil.getFileMd5(copyToAbiFilePath);
            logFixTask(libName, validInfo, "md5FromApk:" + md5);
            // apk包中的md5正确则进行下一步
            if (!TextUtils.isEmpty(md5) && NullSafeOps.safeStringEqualsIgnoreCase(md5, validInfo.md5)) {
                // 2. ABI包必须被污染过才修复
                String reinstallMD5 = BuildInSoFileUtils.findSoMd5(libName);
                logFixTask(libName, validInfo, "md5FromApp:" + reinstallMD5);
                // Error code 2 means no installed copy could be hashed, and 1 means it exists with
                // a different MD5. Both lead to a rename. An equal MD5 means the installed copy is
                // intact, so the error code is 4 and the record becomes status 2.
                if (!NullSafeOps.safeStringEqualsIgnoreCase(md5, reinstallMD5)) {
                    // 3. rename到对应文件
                    // 发现md5不相等但是存在
                    if (TextUtils.isEmpty(reinstallMD5)) {
                        reporter.setErrorCode(2);
                    } else {
                        reporter.setErrorCode(1);
                    }
                    renameResult = BuildInSoFileUtils.renameFile(copyFile, new File(targetSoFilePath));
                    logFixTask(libName, validInfo, "renameSuccess:" + renameResult);
                } else {
                    reporter.setErrorCode(4);
                    logFixTask(libName, validInfo, "md5 equals not need fix, mark no need");
                    validInfo.status = 2;
                    saveStoredInfo(validInfo);
                    mismatchReason = "md5 equals not need fix";

                }
            } else {
                mismatchReason = "apk md5 not satisfy fail";
            }
        }

        // The temp file is deleted on every path without a rename. After a rename, marker files
        // named for the record's version and the build number are written into the session
        // directory, then the cold-start sign file, and the record is saved as status 3.
        if (!renameResult) {
            PddSoLoader.deleteRecursively(copyFile);
        } else {
            // 成功rename之后，修复已完成，无需再由该流程处理
            logFixTask(libName, validInfo, "rename success, mark fixed");
            BuildInSoFileUtils.createFile(new File(parentSoDirPath, "version_" + validInfo.version));
            BuildInSoFileUtils.createFile(new File(parentSoDirPath, "buildInFix_" + AppBuildConfig.buildNumber));
            createColdStartSignFile(libName, "buildInFix");
            validInfo.status = 3;
            saveStoredInfo(validInfo);
        }
        return mismatchReason;
    }

    /**
     * Built-in patterns are tried before the dynamic rules' regExp. The first hit wins, and the
     * pattern that hit is stored through setSoName.
     */
    private static boolean matchErrorRules(String libName, String errorMsg, SoInfoState fixReporter) {
        if (TextUtils.isEmpty(errorMsg)) {
            return false;
        }
        for (String regExp : errorRegExps) {
            if (matchRegExp(libName, errorMsg, fixReporter, regExp)) {
                return true;
            }
        }
        Iterator ruleIterator = NullSafeOps.safeListIterator(getBuildInRules());
        while (ruleIterator.hasNext()) {
            String regExp = ((BuildInSoRuleInfo) ruleIterator.next()).getRegExp();
            if (matchRegExp(libName, errorMsg, fixReporter, regExp)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchRegExp(String libName, String errorMsg, SoInfoState fixReporter, String regExp) {
        try {
            Pattern errorPattern = Pattern.compile(regExp);
            Matcher matcher = errorPattern.matcher(errorMsg);
            // Every match is checked, so a message naming several libraries hits only when one of
            // the matched spans contains libName.
            while (matcher.find()) {
                String targetSoName = matcher.group();
                if (!TextUtils.isEmpty(targetSoName) && targetSoName.contains(libName)) {
                    fixReporter.setSoName(regExp);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.e("BuildInSoFixManager", "matchRegExp err regExp:" + regExp, e);
        }
        return false;
    }

    private static void logFixTask(String libName, BuildInSoInfo curInfo, String msg) {
        Logger.i("BuildInSoFixManager", "fixTask libName:" + libName + "\ncurInfo:" + curInfo + "\n" + msg);
    }

    /**
     * Each AB key is applied once right away and again on every change. The marker files therefore
     * reflect current values before computeEnableMode first reads them.
     */
    private static void initAbListeners() {
        if (abListenerRegistered) {
            return;
        }

        abListenerRegistered = true;
        // 初始化ab实验监听，更新配置文件
        registerAbListener("ab_enable_build_in_so_fix_6910", new Runnable() {
            @Override
            public void run() {
                // enable - 1, disable - 2, rollback - 3 默认disable
                updateBuildInSoFixConfig();
            }
        });

        registerAbListener("ab_enable_opt_parse_so_info_6970", new Runnable() {
            @Override
            public void run() {
                updateOptParseSoInfoConfig();
            }
        });

        registerAbListener("dynamic_so_build_in_rule_7090", new Runnable() {
            @Override
            public void run() {
                updateBuildInRuleConfig();
            }
        });

        registerAbListener("dynamic_so_enable_symbolic_link_7250", new Runnable() {
            @Override
            public void run() {
                updateSymbolicLinkConfig();
            }
        });

        createDefaultConfigs();
    }

    private static void registerAbListener(String expKey, Runnable action) {
        // Runs synchronously, so a caller such as checkRemainTasks sees updated files on return.
        action.run();
        AbTest.registerKeyChangeListener(expKey, false, new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                action.run();
            }
        });
    }

    /**
     * Mode 1 leaves only buildInSoFix.config, mode 3 only the rollback file, and anything else,
     * including an unparsable value read as 0, removes both. enableMode is cached per process, so
     * a change is picked up only by a process that has not yet computed it.
     */
    private static void updateBuildInSoFixConfig() {
        int mode = NumberUtils2.parseInt(AbTest.getStringValue("ab_enable_build_in_so_fix_6910", String.valueOf(0)), 0);
        if (mode == 1) {    // enable
            Logger.i("BuildInSoFixManager", "updateConfig enable");
            handleConfigFile("buildInSoFixRollback.config", true);
            handleConfigFile("buildInSoFix.config", false);
        } else if (mode == 3) {
            Logger.i("BuildInSoFixManager", "updateConfig rollback");
            handleConfigFile("buildInSoFixRollback.config", false);
            handleConfigFile("buildInSoFix.config", true);
        } else {
            Logger.i("BuildInSoFixManager", "updateConfig disable");
            handleConfigFile("buildInSoFixRollback.config", true);
            handleConfigFile("buildInSoFix.config", true);
        }
    }

    /**
     * Mode 1 keeps only SoInfoExactlyV2.config, mode 2 keeps only SoInfoLazyV2.config, and any
     * other value deletes both.
     */
    private static void updateOptParseSoInfoConfig() {
        int mode = NumberUtils2.parseInt(AbTest.getStringValue("ab_enable_opt_parse_so_info_6970", String.valueOf(0)), 0);
        if (mode == 1) {
            Logger.i("BuildInSoFixManager", "updateOptParseSoInfo exactly");
            handleConfigFile("SoInfoLazyV2.config", true);
            handleConfigFile("SoInfoExactlyV2.config", false);
        } else if (mode == 2) {
            Logger.i("BuildInSoFixManager", "updateOptParseSoInfo full_lazy");
            handleConfigFile("SoInfoLazyV2.config", false);
            handleConfigFile("SoInfoExactlyV2.config", true);
        } else {
            Logger.i("BuildInSoFixManager", "updateOptParseSoInfo no_lazy");
            handleConfigFile("SoInfoLazyV2.config", true);
            handleConfigFile("SoInfoExactlyV2.config", true);
        }
    }

    static void updateBuildInRuleConfig() {
        applyBuildInRuleConfig();
    }

    /**
     * Keeps buildInRule.config in step with the AB JSON. A config that is empty or an empty list
     * deletes the file. Different content deletes and rewrites it. Identical content leaves it
     * alone. For example, file "A" with config "B" is deleted and recreated as "B".
     */
    private static void applyBuildInRuleConfig() {
        String soDirPath = PddSoLoader.getSoDirPath();
        if (TextUtils.isEmpty(soDirPath)) {
            return;
        }
        try {
            String buildInRuleConfig = AbTest.getStringValue("dynamic_so_build_in_rule_7090", null);
            boolean isEmptyRule = TextUtils.isEmpty(buildInRuleConfig) || JSONFormatUtils.fromJson2List(buildInRuleConfig, BuildInSoRuleInfo.class).isEmpty();
            boolean needCreate = !isEmptyRule;
            String destPath = soDirPath + "/buildInRule.config";
            File buildInRuleFile = new File(destPath);
            if (buildInRuleFile.exists()) {
                if (isEmptyRule) {
                    PddSoLoader.deleteRecursively(buildInRuleFile);
                    needCreate = false;
                } else {
                    String oldConfig = SoFileUtils.readFileContent(destPath);
                    if (!TextUtils.equals(oldConfig, buildInRuleConfig)) {
                        PddSoLoader.deleteRecursively(buildInRuleFile);
                    } else {
                        needCreate = false;
                    }
                }
            }

            Logger.i("BuildInSoFixManager", "updateBuildInRule ruleConfig:" + buildInRuleConfig + ",create:" + needCreate);
            if (needCreate) {
                SoUtil.createSoPathDirs();
                // createNewFile returns false if the file appeared in the meantime, and then the
                // write is skipped.
                if (buildInRuleFile.createNewFile()) {
                    SoFileWriter.writeString(buildInRuleFile, buildInRuleConfig);
                }
            }
        } catch (Exception e) {
            Logger.e("BuildInSoFixManager", "updateBuildInRule err", e);
        }
    }

    private static void updateSymbolicLinkConfig() {
        boolean isSymbolicLinkEnable = AbTest.isTrue("dynamic_so_enable_symbolic_link_7250", false);
        // 逻辑取反
        handleConfigFile(getSymbolicLinkConfigName(), !isSymbolicLinkEnable);
    }

    /**
     * Always removes three older marker files. It also removes the build-specific SoInfoExactlyV2
     * marker when the exactly switch is off. For build number 123, that marker is
     * "SoInfoExactlyV2.config123".
     */
    private static void createDefaultConfigs() {
        handleConfigFile("optColdStartSoLock.config", true);
        handleConfigFile("SoInfoNoLazy.config", true);
        handleConfigFile("SoInfoExactly.config", true);

        if (!isParseSoInfoExactlyEnabled()) {
            handleConfigFile("SoInfoExactlyV2" + getConfigSuffix(), true);
        }
    }

    // isDelete - true -> rm file; false -> create file
    private static void handleConfigFile(String fileName, boolean isDelete) {
        // Directories are created only on the create branch. Deleting a missing file does nothing.
        File configFile = new File(PddSoLoader.getSoDirPath(), fileName);
        Logger.i("BuildInSoFixManager", "handleConfigFile fileName:" + fileName + ",deleteOrCreate:" + isDelete);
        if (isDelete) {
            if (NullSafeOps.safeFileExists(configFile)) {
                Logger.i("BuildInSoFixManager", "handleConfigFile real del fileName:" + fileName);
                PddSoLoader.deleteRecursively(configFile);
            }
        } else {
            if (!NullSafeOps.safeFileExists(configFile)) {
                SoUtil.createSoPathDirs();
                Logger.i("BuildInSoFixManager", "handleConfigFile real create fileName:" + fileName);
                BuildInSoFileUtils.createFile(configFile);
            }
        }
    }

    // 1-enable, 2-disable, 3-rollback
    private static int getEnableMode() {
        // computeEnableMode never returns 0, so after the first call the mode stays fixed for the
        // rest of the process.
        if (enableMode == 0) {
            enableMode = computeEnableMode();
            Logger.i("BuildInSoFixManager", "init enableBuildInSoFix:" + enableMode);
        }
        return enableMode;
    }

    private static int computeEnableMode() {
        // The rollback marker takes precedence, so when both files exist the result is 3.
        if (NullSafeOps.safeFileExists(new File(PddSoLoader.getSoDirPath(), "buildInSoFixRollback.config"))) {
            return 3;
        } else if (NullSafeOps.safeFileExists(new File(PddSoLoader.getSoDirPath(), "buildInSoFix.config"))) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Returns a verified library path only for a non-cold-start library failing off the main
     * thread, where the fix runs inline. Every other case returns null, with the fix posted,
     * deferred to checkRemainTasks, or not attempted.
     */
    public static String handleException(String libName, Throwable exceptionRef, SoInfoState reporter) {
        if (!isBuildInSoFixEnabled()) {
            return null;
        }

        if (TextUtils.isEmpty(libName) || exceptionRef == null) {
            return null;
        }

        String errMsg = NullSafeOps.safeThrowableMessage(exceptionRef);
        if (TextUtils.isEmpty(errMsg)) {
            return null;
        }

        boolean matched = false;
        for (String errorKeyword : errorKeywords) {
            if (errMsg.contains(errorKeyword)) {
                matched = true;
                break;
            }
        }

        // getBuildInRules loads the rule file on first use. Each rule's simple rule is a plain
        // substring test on the message.
        Iterator ruleIterator = NullSafeOps.safeListIterator(getBuildInRules());
        while (ruleIterator.hasNext()) {
            String simpleRule = ((BuildInSoRuleInfo) ruleIterator.next()).getSimpleRule();
            if (errMsg.contains(simpleRule)) {
                matched = true;
                break;
            }
        }

        if (!matched) {
            return null;
        }

        // 去重处理
        if (handledLibs.contains(libName)) {
            return null;
        }
        handledLibs.add(libName);

        boolean isColdStartSo = coldStartSoNames.contains(libName);
        boolean mainThread = ThreadPool.isMainThread();
        boolean isMmkv = TextUtils.equals("mmkv", libName);

        Logger.i("BuildInSoFixManager", "handleException libName:" + libName + ",isColdStartSo:" + isColdStartSo + ",isMainThread:" + mainThread + ",isMmkv:" + isMmkv + "\nerrMsg:" + errMsg);

        // Switches to the memory store before any record is written, because the failing library
        // is the one the KV store depends on.
        if (isMmkv) {
            useMemoryStore.compareAndSet(false, true);
        }

        Runnable detailRedirectTask = new Runnable() {
            @Override
            public void run() {
                recordError(libName, errMsg);
            }
        };

        // Load status 2 marks a fix posted from the main thread. A result is reported only when
        // runFixTask set a non-zero type.
        Runnable fixTask = new Runnable() {
            @Override
            public void run() {
                // 执行修复任务链
                reporter.setLoadStatus(2);
                runFixTask(libName, reporter);

                if (reporter.getType() != 0) {
                    SoReportMgr.getInstance().reportLoadResult(reporter);
                }
            }
        };

        // Main thread with a cold-start lib queues the record only. Main thread with any other lib
        // records now and posts the fix. A background thread with a cold-start lib records only.
        // Any other background case records, runs the fix inline with load status 1, and returns
        // its path.
        if (mainThread || isColdStartSo) {
            if (mainThread) {
                if (isColdStartSo) {
                    pendingReports.add(detailRedirectTask);
                } else {
                    detailRedirectTask.run();
                    HandlerBuilder.shareHandler(ThreadBiz.BS).post("BuildInSoFixManager#handleException", fixTask);
                }
            } else {
                detailRedirectTask.run();
            }
        } else {
            detailRedirectTask.run();
            reporter.setLoadStatus(1);
            return runFixTask(libName, reporter);
        }
        return null;
    }

    /**
     * Libraries without build info from SoBuildInfoMap are ignored. A stored record equal to the
     * current info is left untouched, so its status and timestamp are not reset by a repeat error.
     */
    private static void recordError(String libName, String errMsg) {
        BuildInSoInfo curInfo = SoBuildInfoMap.getBuildInSoInfo(libName);
        if (curInfo == null) {
            return;
        }

        BuildInSoStore store = getStore();
        BuildInSoInfo storedInfo = JSONFormatUtils.fromJson(store.getValue(libName), BuildInSoInfo.class);
        if (curInfo.equals(storedInfo)) {
            return;
        }
        Logger.i("BuildInSoFixManager", "record libName:" + libName + "\nbaseInfo:" + curInfo + "\npreInfo:" + storedInfo + "\nerrMsg:" + errMsg);
        Logger.i("BuildInSoFixManager", "record libName:" + libName + ",real");

        // 这里有op==0逻辑
        BuildInSoInfo toStore = curInfo.copyWithSet(0, errMsg);
        store.putValue(libName, JSONFormatUtils.toJson(toStore));
    }

    /**
     * A null value deletes the key in either store implementation.
     */
    private static void removeStoredInfo(String libName) {
        getStore().putValue(libName, null);
    }

    private static void saveStoredInfo(BuildInSoInfo info) {
        // Records are saved under info.soName. A record with an empty name is not saved.
        if (TextUtils.isEmpty(info.soName)) {
            return;
        }
        getStore().putValue(info.soName, JSONFormatUtils.toJson(info));
    }

    public static void checkRemainTasks() {
        // Listeners run first so the marker files, and thus a not-yet-cached enable mode, reflect
        // current AB values. Disabled or rollback mode wipes every record.
        initAbListeners();
        if (isBuildInSoFixDisabled()) {
            getStore().clearAll();
            return;
        }

        if (!isBuildInSoFixEnabled()) {
            return;
        }

        // 执行冷启动任务
        ArrayList<Runnable> reports = new ArrayList<>(pendingReports);
        pendingReports.clear();
        Iterator reportIterator = NullSafeOps.safeArrayListIterator(reports);
        while (reportIterator.hasNext()) {
            ((Runnable) reportIterator.next()).run();
        }

        // 处理数据完整性
        BuildInSoStore loopStore = getStore();
        List<String> keys = loopStore.getKeys();
        if (keys.isEmpty()) {
            return;
        }

        Iterator keyIterator = NullSafeOps.safeListIterator(keys);
        while (keyIterator.hasNext()) {
            final String libName = (String) keyIterator.next();
            String storedValue = loopStore.getValue(libName);
            if (TextUtils.isEmpty(storedValue)) {
                loopStore.removeValue(libName);
                continue;
            }
            BuildInSoInfo remainInfo = JSONFormatUtils.fromJson(storedValue, BuildInSoInfo.class);
            if (remainInfo == null || !remainInfo.isValid()) {
                loopStore.removeValue(libName);
            } else {
                // Records that are invalid, stale against the current build, or already fixed
                // (status 3) are removed. Status 2 and status 1 younger than 30 s are kept.
                // Anything else, such as a status 0 record left by a deferred cold-start error,
                // gets a fix posted with load status 3.
                BuildInSoInfo curInfo = SoBuildInfoMap.getBuildInSoInfo(libName);
                if (curInfo == null || !curInfo.isValid() || !curInfo.equals(remainInfo)) {
                    Logger.i("BuildInSoFixManager", "checkRemainTask libName:" + libName + "\nillegal data info, clear.");
                    loopStore.removeValue(libName);
                } else {
                    // 2：无需修复；3：已经修复过了；其他：即将修复
                    if (remainInfo.status == 3) {
                        Logger.i("BuildInSoFixManager", "checkRemainTask libName:" + libName + "\nfixed, clear.");
                        loopStore.removeValue(libName);
                    } else if (remainInfo.status == 2 || (1 == remainInfo.status && System.currentTimeMillis() - remainInfo.doTs <= 30 * 1000L)) {
                        // ignore
                    } else {
                        HandlerBuilder.shareHandler(ThreadBiz.BS).post("BuildInSoFixManager#checkRemainTask", new Runnable() {
                            @Override
                            public void run() {
                                SoInfoState reporter = new SoInfoState();
                                reporter.setLoadStatus(3);
                                runFixTask(libName, reporter);
                                if (reporter.getType() != 0) {
                                    SoReportMgr.getInstance().reportLoadResult(reporter);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * A newer copy of libName came in (reason says from where), so a fix record kept for the old
     * copy no longer applies and is dropped.
     */
    public static void onSoUpdated(String libName, String reason) {
        Logger.i("BuildInSoFixManager", "onSoUpdated libName:" + libName + ", reason:" + reason);
        removeStoredInfo(libName);
    }

    public static boolean isBuildInSoFixEnabled() {
        return getEnableMode() == 1;
    }

    public static boolean isBuildInSoFixRollback() {
        return getEnableMode() == 3;
    }

    public static String getSymbolicLinkConfigName() {
        return "SymbolicLink.config";
    }

    /**
     * 规则不支持运行时修改
     */
    static void loadBuildInRules() {
        // The flag is set before reading, so a failed or missing file is not retried this process.
        // The list is cleared and refilled only when the file passes isValidFile, and entries that
        // are null or fail isValid are dropped.
        if (buildInRulesLoaded) {
            return;
        }
        buildInRulesLoaded = true;
        try {
            String soDirPath = PddSoLoader.getSoDirPath();
            String configFilePath = soDirPath + "/buildInRule.config";

            if (soDirPath != null && SoFileUtils.isValidFile(new File(configFilePath))) {
                String configContent = SoFileUtils.readFileContent(configFilePath);
                Logger.i("BuildInSoFixManager", "readBuildInRuleOnce str:" + configContent);
                List<BuildInSoRuleInfo> configList = JSONFormatUtils.fromJson2List(configContent, BuildInSoRuleInfo.class);
                buildInRules.clear();
                if (!configList.isEmpty()) {
                    List<BuildInSoRuleInfo> validConfigList = new ArrayList<>();
                    for (BuildInSoRuleInfo configInfo : configList) {
                        if (configInfo == null || !configInfo.isValid()) {
                            continue;
                        }
                        validConfigList.add(configInfo);
                    }
                    buildInRules.addAll(validConfigList);
                }
            }
        } catch (Exception e) {
            Logger.e("BuildInSoFixManager", "readBuildInRuleOnce", e);
        }
    }

    static List<BuildInSoRuleInfo> getBuildInRules() {
        loadBuildInRules();
        return buildInRules;
    }

    public static boolean isParseSoInfoExactlyEnabled() {
        // Defaults to true when the experiment has no value.
        return AbTest.isTrue("dynamic_so_enable_transfer_parse_so_info_to_exactly_6970", true);
    }

    public static String getConfigSuffix() {
        // Ties marker files to the build. For build number 123 this returns ".config123", so
        // markers from another build are not picked up by name.
        return ".config" + AppBuildConfig.buildNumber;
    }

    public static void createColdStartSignFile(String libName, String reason) {
        // Creates the build-specific SoInfoExactlyV2 marker only when the exactly switch is on and
        // build info exists for libName. The lookup goes by name or by the other finder, depending
        // on DeviceUtils.useNameLookup.
        if (!isParseSoInfoExactlyEnabled()) {
            return;
        }
        Object baseInfo = DeviceUtils.useNameLookup() ? AppBuildConfig.findSoBuildInfoByName(libName) : AppBuildConfig.findSoBuildInfo(libName);
        if (baseInfo != null) {
            Logger.i("BuildInSoFixManager", "checkColdStartSoAndCreateSignFile create by " + libName + ",scene:" + reason);
            handleConfigFile("SoInfoExactlyV2" + BuildInSoFixManager.getConfigSuffix(), false);
        }
    }
}
