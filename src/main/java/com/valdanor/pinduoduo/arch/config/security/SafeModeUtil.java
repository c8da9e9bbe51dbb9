package com.valdanor.pinduoduo.arch.config.security;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.storage.StorageScope;

import java.io.File;

/**
 * Safe mode counts as active until the close_frozen flag file exists or frozenWindowMs (600000 ms,
 * ten minutes) has passed since the newest recorded start time.
 */
public class SafeModeUtil {
    private static long frozenWindowMs = 600000L;
    private static final File closeFrozenFlag = new File(Storage.getFilesDir(NewBaseApplication.getApplication(), StorageScope.SAFE_MODE), "close_frozen");
    private static long lastStartFrozenTime = 0;

    static {
        // The refresh must run before setStartFrozenTimestamp, so that a start file written now is
        // already seen when lastStartFrozenTime is read.
        refreshStartFrozenTimestamp();
        // 获取安全模式启动时间
        setStartFrozenTimestamp();
    }

    public static boolean isSafeModeActive() {
        // The close flag wins over the window. A start time of 0 is never inside the window at a
        // normal clock.
        return !NullSafeOps.safeFileExists(closeFrozenFlag)
                && System.currentTimeMillis() - lastStartFrozenTime < frozenWindowMs;
    }

    /**
     * 记录安全模式启动时间
     */
    private static void refreshStartFrozenTimestamp() {
        try {
            // 获取安全模式生效时间
            long finishFixTime = readFinishFixTimestamp();
            // If no finish_fix_timestamp entry exists, nothing is recorded and the recorded start
            // times are left as they are.
            if (finishFixTime == 0) {
                return;
            }
            File start_frozen_timestamp = new File(Storage.getFilesDir(NewBaseApplication.getApplication(), StorageScope.SAFE_MODE), "start_frozen_timestamp");
            // start_frozen_timestamp is a directory whose child file names are millisecond
            // timestamps.
            if (!start_frozen_timestamp.exists()) {
                start_frozen_timestamp.mkdirs();
            }
            // 取已记录的最新时间
            long lastStartTime = 0;
            File[] files = start_frozen_timestamp.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file == null) {
                        continue;
                    }
                    // Names that do not parse count as 0, so they never raise the maximum.
                    long timeStamp = ConfigUtils.parseLong(file.getName(), 0);
                    lastStartTime = Math.max(timeStamp, lastStartTime);
                    // Invalid files still take part in the maximum. They are only marked to be
                    // removed at JVM exit.
                    if (!Storage.delete(file, "SafeModeUtil")) {
                        file.deleteOnExit();
                        Logger.i("PinRC.SafeModeUtil", "deleteOnExit: %s", file.getAbsolutePath());
                    }
                }
            }
            // 记录安全模式生效的时间
            long currentStartTime = finishFixTime - lastStartTime <= frozenWindowMs ? lastStartTime : finishFixTime;
            File startModeFile = new File(start_frozen_timestamp, String.valueOf(currentStartTime));
            // If a file with that name already exists, createNewFile returns false, so the same
            // start time is never recorded twice.
            startModeFile.createNewFile();
        } catch (Throwable e) {
            Logger.e("PinRC.SafeModeUtil", "refreshStartFrozenTimestamp error!", e);
        }
    }

    // 获取安全模式生效时间，也就是进入安全模式的时间
    private static long readFinishFixTimestamp() {
        File finish_fix_timestamp = new File(Storage.getFilesDir(NewBaseApplication.getApplication(), StorageScope.SAFE_MODE), "finish_fix_timestamp");
        if (!NullSafeOps.safeFileExists(finish_fix_timestamp)) {
            return 0;
        }
        long currentStartTime = 0;
        // Gives the greatest timestamp among the child names of finish_fix_timestamp, or 0 if it
        // is empty or nothing parses.
        File[] files = finish_fix_timestamp.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file == null) {
                    continue;
                }
                long timeStamp = ConfigUtils.parseLong(file.getName(), 0);
                if (timeStamp > currentStartTime) {
                    Logger.i("PinRC.SafeModeUtil", "init enter safeMode timestamp is %s", timeStamp);
                    currentStartTime = timeStamp;
                }
            }
        }
        return currentStartTime;
    }

    /**
     * 获取安全模式开启的时间
     */
    private static void setStartFrozenTimestamp() {
        try {
            File start_frozen_timestamp = new File(Storage.getFilesDir(NewBaseApplication.getApplication(), StorageScope.SAFE_MODE), "start_frozen_timestamp");
            if (!start_frozen_timestamp.exists()) {
                return;
            }
            // Takes the largest parsed start time. lastStartFrozenTime only ever grows here.
            File[] files = start_frozen_timestamp.listFiles();
            if (files == null || files.length <= 0) {
                return;
            }
            for (File file : files) {
                if (file == null) {
                    continue;
                }
                long timeStamp = ConfigUtils.parseLong(file.getName(), 0);
                if (timeStamp > lastStartFrozenTime) {
                    lastStartFrozenTime = timeStamp;
                    Logger.i("PinRC.SafeModeUtil", "setStartFrozenTimestamp is %s", timeStamp);
                }
            }
        } catch (Throwable e) {
            Logger.e("PinRC.SafeModeUtil", "setStartFrozenTimestamp error!", e);
        }
    }
}
