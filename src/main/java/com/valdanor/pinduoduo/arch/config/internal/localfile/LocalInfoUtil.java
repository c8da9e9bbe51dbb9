/*
 * Keeps encrypted data files in the basic-support files directory. For each one it records, under
 * a key in the base-support config store, a JSON LocalInfo holding the file's path, its origin
 * path and the random key used to encrypt it. upgradeData writes a new encrypted file, replaces
 * the record, and removes whichever file the record no longer points to. deleteUselessFiles scans
 * the directory for files whose names pass the check-digit test and deletes those that no fetched
 * record refers to. Both methods run under one static lock, so a cleanup cannot run between
 * writing a file and storing its record.
 */
package com.valdanor.pinduoduo.arch.config.internal.localfile;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.internal.local.LocalInfo;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil2;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.storage.StorageScope;

import java.io.File;
import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

public class LocalInfoUtil {
    /**
     * This lock is shared by both file-changing methods; getLocalFileName does not take it.
     */
    private static final Object lock = new Object();
    private static final Supplier<ConfigStore> configStore = RemoteConfig.getProvider().getConfigStore("base-support", true);

    /**
     * Returns the stored filePathName, or null when the stored JSON does not parse to a LocalInfo.
     */
    public static String getLocalFileName(String fileKey) {
        String fileInfoJson = configStore.get().getString(fileKey, "");
        if (fileInfoJson == null) {
            return null;
        }
        Logger.i("PinRC.LocalInfoUtil", "getLocalFileName key is " + fileKey);
        LocalInfo fileInfo = GsonUtil2.fromJsonClass(fileInfoJson, LocalInfo.class);
        if (fileInfo == null) {
            return null;
        }
        return fileInfo.filePathName;
    }

    public static void deleteUselessFiles() {
        synchronized (lock) {
            Logger.i("PinRC.LocalInfoUtil", "begin delete useless file");
            File dir = Storage.getFilesDir(PddActivityThread.getApplication(), StorageScope.BASIC_SUPPORT);
            File[] listFiles = dir.listFiles();
            if (listFiles == null || listFiles.length == 0) {
                return;
            }
            Logger.i("PinRC.LocalInfoUtil", "all files number is %s", Integer.valueOf(listFiles.length));
            String fileName1 = getLocalFileName("");
            String fileName2 = getLocalFileName("");
            String fileName3 = getLocalFileName("");
            for (File file : listFiles) {
                if (file != null) {
                    if (file.getName() != null) {
                        String tmpName = file.getName();
                        // 文件名由25位随机串加7位MD5校验位组成
                        if (NullSafeOps.safeStringLength(tmpName) != 32) {
                            continue;
                        }
                        // For a 32-character name, head is characters 0 to 24 and tail is
                        // characters 25 to 31. The file is considered only if tail equals the
                        // first 7 characters of the MD5 digest of head.
                        String head = SafeOperations.safeSubstringRange(tmpName, 0, 25);
                        String tail = SafeOperations.safeSubstring(tmpName, 25);
                        Logger.i("PinRC.LocalInfoUtil", "str is %s, checkBit is %s", head, tail);
                        String check = SafeOperations.safeSubstringRange(MD5Utils.digest(head), 0, 7);
                        if (NullSafeOps.safeStringEquals(check, tail)) {
                            // A matching file is kept if any of the three stored paths contains
                            // its name. Because stored values are full paths, this is a substring
                            // test of the bare name.
                            if ((fileName1 == null || !fileName1.contains(tmpName)) && ((fileName2 == null || !fileName2.contains(tmpName)) && (fileName3 == null || !fileName3.contains(tmpName)))) {
                                ErrorReporter.reportCode(FailureType.FindUselessFiles.code, "find useless files: " + tmpName);
                                Storage.delete(file, "");
                                Logger.i("PinRC.LocalInfoUtil", "delete useless file: %s", file.getName());
                             }
                         }
                     }
                 }
             }
            Logger.i("PinRC.LocalInfoUtil", "end delete useless file");
         }
     }

    public static void upgradeData(String key, byte[] data, String originFilePath) throws IOException {
        synchronized (lock) {
            Logger.i("PinRC.LocalInfoUtil", "begin upgrade data for %s", key);

            // 随机生成一个AES密钥，用它加密数据
            String plainKey = ConfigUtils.randomString(16);
            SecretKeySpec secretKey = new SecretKeySpec(plainKey.getBytes(), "AES");

            byte[] encryptData = ConfigUtils.encryptAesWithIv(data, secretKey);

            // Null or empty ciphertext stops here with an IOException, before any file or record
            // is written.
            if (encryptData == null || encryptData.length <= 0) {
                Logger.e("PinRC.LocalInfoUtil", "encrypt data fail");
                ErrorReporter.reportCodeWithMsg(FailureType.EncryptDataNUll.code, "encrypted data is null", key);
                throw new IOException("[saveData] Not allowed to write empty data to local file");
            } else {
                Logger.i("PinRC.LocalInfoUtil", "encrypted length is " + encryptData.length);
            }

            File dir = Storage.getFilesDir(PddActivityThread.getApplication(), StorageScope.BASIC_SUPPORT);
            String directoryPath = dir.getAbsolutePath();
            String newFilePath = ConfigUtils.generateRandomId();

            // The file gets a freshly generated name in the same directory that deleteUselessFiles
            // scans.
            ConfigUtils.safelyWriteToFile(encryptData, directoryPath, newFilePath);

            String newFileName = directoryPath + File.separator + newFilePath;

            LocalInfo encryptedFileInfo = new LocalInfo(originFilePath, newFileName, plainKey);
            String fileInfo = GsonUtil2.toJson(encryptedFileInfo);

            // The old path is read before the put and the record is read back after it, so the two
            // comparisons below can tell whether the write took effect.
            String originFileName = getLocalFileName(key);
            configStore.get().putString(key, fileInfo);
            String newFileNameSaveInMmkv = getLocalFileName(key);

            // The old file is removed only when the stored record now points somewhere else. If
            // both reads agree, the old file is still referenced and is kept.
            if (originFileName != null && !NullSafeOps.safeStringEquals(originFileName, newFileNameSaveInMmkv)) {
                File file = new File(originFileName);
                Storage.delete(file, "");
                Logger.i("PinRC.LocalInfoUtil", "delete old file %s", originFileName);
            }

            // If a non-null read-back path differs from the file just written, that new file would
            // be unreferenced. It is deleted and the failure is reported, but the method still
            // returns normally.
            if (newFileNameSaveInMmkv != null && !NullSafeOps.safeStringEquals(newFileNameSaveInMmkv, directoryPath + File.separator + newFilePath)) {
                File file = new File(newFileName);
                Storage.delete(file, "");

                ErrorReporter.reportCodeWithMsg(FailureType.SaveInfoToMMKVFail.code, "save new file path fail", key);
                Logger.e("PinRC.LocalInfoUtil", "newFilePath save mmkv fail, delete new file");
            }

            Logger.i("PinRC.LocalInfoUtil", "end upgrade data for %s", key);
         }
     }
 }
