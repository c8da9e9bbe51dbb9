/*
 * Counts patch-load attempts in a per-version directory whose single file is named after the
 * count. enter turns a "0" file into "1" or renames the number to the next one, and remembers the
 * new file. exit renames that file back to "0". After three entries without an exit, the next
 * enter clears the available patch, flags the watchdog hit and returns false. enter must run
 * before exit, because exit with no target file wipes the directory.
 */
package com.android.efix.load;

import com.android.efix.EfixLogger;
import com.android.efix.storage.StorageHelper;

import java.io.File;

// 补丁加载看门狗：记录进入次数，连续多次未正常退出则清理补丁
public class WatchDog {

    private static final String TAG = "Efix.NewWatchDog";

    private final StorageHelper patchFiles;
    private final File watchDogDir;
    /**
     * Set by enter and read by exit. It stays null if enter never ran or the name failed to parse,
     * and exit treats that as an error.
     */
    private File targetFile;

    public WatchDog(StorageHelper storageHelper, String version) {
        this.patchFiles = storageHelper;
        watchDogDir = storageHelper.getEfixSubDir("watchdog_" + version);
    }

    public boolean enter() {
        // 如果存在一个0的话，跳过处理。
        File initFile = new File(watchDogDir, "0");
        // A "0" file means the last run exited cleanly, so this entry starts a fresh count of 1. A
        // failed rename is reported, but true is returned either way.
        if (initFile.exists()) {
            targetFile = new File(watchDogDir, "1");
            boolean flag = initFile.renameTo(targetFile);
            if (!flag) {
                EventReporter.reportNoSampleEventWithExtra("watch_dog_enter_rename_fail", "errMsg", "0", 0);
            }
            EfixLogger.infoFormat(TAG, "watchdog enter %s", flag);
            return true;
        }

        // 如果不存在的话，取出主要的.
        File[] files = watchDogDir.listFiles();
        // 新安装之后的第一次
        if (files == null || files.length == 0) {
            targetFile = new File(watchDogDir, "1");
            StorageHelper.createFile(targetFile);
            return true;
        }

        // Only the first listed file is read, and listFiles gives no order, so the directory must
        // hold a single file.
        File e = files[0];
        String name = e.getName();
        try {
            int count = Integer.parseInt(name);
            EfixLogger.infoFormat(TAG, "watch dog count: %s.", count);
            // For example, three entries that never reach exit leave the names 1, 2, 3, and the
            // fourth enter reads 3, deletes the file and returns false. targetFile then points at
            // a deleted file, so exit finds nothing to rename and the next enter starts again at
            // 1.
            if (count >= 3) {
                EventReporter.reportNoSampleEvent("watch_dog_detect");
                LoadStats.PerfStatsFields.watchDogHit = true;
                patchFiles.clearAvailable();
                StorageHelper.deleteFile(e);
                targetFile = e;
                return false;
            }

            // A count of 0 or less is unexpected here, since "0" was handled above; it is reported
            // and still incremented.
            if (count <= 0) {
                EventReporter.reportNoSampleEventWithExtra("watch_dog_enter_count_error", "errMsg", String.valueOf(count), 0);
            }

            targetFile = new File(watchDogDir, String.valueOf(count + 1));
            boolean flag = e.renameTo(targetFile);

            if (!flag) {
                EventReporter.reportNoSampleEventWithExtra("watch_dog_enter_rename_fail", "errMsg", String.valueOf(count), 0);
            }
            EfixLogger.infoFormat(TAG, "watchdog enter %s, %s", count, flag);
        } catch (Exception ex) {
            EventReporter.reportNoSampleEventWithExtra("watch_dog_enter_parse_error", "errMsg", ex.getMessage(), 0);
        }
        return true;
    }

    /**
     * Renaming the target to "0" marks a clean exit. A target that no longer exists skips the
     * rename and counts as success.
     */
    public void exit() {
        if (targetFile != null) {
            boolean flag = true;
            if (targetFile.exists()) {
                flag = targetFile.renameTo(new File(watchDogDir, "0"));
            }
            if (!flag) {
                EventReporter.reportNoSampleEvent("watch_dog_exit_rename_fail");
                // 如果发生错误，直接把文件夹全部清空
                StorageHelper.clearDir(watchDogDir);
            }
        } else {
            EventReporter.reportNoSampleEvent("watch_dog_exit_no_target_file");
            // 如果发生错误，直接把文件夹全部清空
            StorageHelper.clearDir(watchDogDir);
        }
    }

}
