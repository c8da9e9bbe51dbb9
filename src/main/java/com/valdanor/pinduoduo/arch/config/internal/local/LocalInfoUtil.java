/*
 * Saves data encrypted with a fresh random AES key to a randomly named file in the BASIC_SUPPORT
 * storage directory, and records its version, path and key as LocalInfo JSON under a per-purpose
 * key in an MMKV store. upgradeData writes the new file, swaps the record, then removes the
 * previous file. getLocalFileName reads a recorded path back. delUselessFiles scans the directory
 * for check-valid random names that no record references, reports them, and deletes them only when
 * GrayUtils.openOptDelFiles() allows.
 */
package com.valdanor.pinduoduo.arch.config.internal.local;

import com.valdanor.pinduoduo.arch.config.internal.ConfigStoreKv;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.util.GrayUtils;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.basekit.util.Utils;
import com.valdanor.pinduoduo.sensitive_api.storage.FileUtils;
import com.valdanor.pinduoduo.sensitive_api.storage.StorageType;

import java.io.File;
import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

/**
 * @desc: 管理本地加密数据文件及其在 mmkv 中的信息
 */
public class LocalInfoUtil {

    private static final String TAG = "Apollo.LocalInfoUtil";

    /**
     * Shared by delUselessFiles and upgradeData, so a scan cannot see a freshly written file
     * before its path is recorded and delete it as unreferenced.
     */
    private static final Object LOCK = new Object();
    public static final String MMKV_KEY = "base-support";
    // 如果更换了 mmkv 需要注意下面的 key 是属于哪个 mmkv 的
    private static final Supplier<MyMMKV> mmkv = ConfigStoreKv.of(RemoteConfig.getProvider().getConfigStore(MMKV_KEY, true));
    // 本地信息在 mmkv 中的 key
    public static final String AB_LOCAL_INFO_KEY = "187EF4436122D1CC2F40DC2B92F0EBA0";
    /**
     * Each of the three keys holds one LocalInfo record, and delUselessFiles keeps any file
     * referenced by any of them.
     */
    public static final String EXP_LOCAL_INFO_KEY = "B0AB0254BD58EB87EAEE3172BA49FEFB";

    public static final String CONFIG_LOCAL_INFO_KEY = "2245023265AE4CF87D02C8B6BA991139";


    /**
     * 之前保存数据的文件路径
     *
     * @param mmkvName 存放的 mmkv key
     * @return 文件路径，没有时为 null
     */
    public static String getLocalFileName(String mmkvName) {
        String str = mmkv.get().get(mmkvName, "");
        if (str == null) {
            return null;
        }
        Logger.i(TAG, "getLocalFileName key is " + mmkvName);
        // Only the path field is used here; a null parse result is treated as no recorded file.
        LocalInfo localInfo = GsonUtil.fromJson(str, LocalInfo.class);
        if (localInfo == null) {
            return null;
        }
        return localInfo.filePathName;
    }

    /**
     * 删除无用文件
     */
    public static void delUselessFiles() {
        synchronized (LOCK) {
            Logger.i(TAG, "begin delete useless file");
            // 删除 BASIC_SUPPORT 目录下无用的文件
            File unableFile = FileUtils.getStorageDir(PddActivityThread.getApplication(), StorageType.BASIC_SUPPORT);
            // listFiles gives null if the directory is missing or unreadable, so both null and
            // empty mean there is nothing to clean.
            File[] files = unableFile.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            Logger.i(TAG, "all files number is %s", files.length);
            // 降低删除文件的风险，下面的path会有为 null的情况
            String abLocalPath = getLocalFileName(AB_LOCAL_INFO_KEY);
            String configLocalPath = getLocalFileName(CONFIG_LOCAL_INFO_KEY);
            String expLocalPath = getLocalFileName(EXP_LOCAL_INFO_KEY);

            for (File file : files) {
                if (file == null || file.getName() == null) {
                    continue;
                }
                String str = file.getName();
                // Only 32-character names are candidates; any other file in the directory is left
                // untouched.
                if (SafeCalls.length(str) != 32) {
                    continue;
                }
                // A 32-character name splits into characters 0–24 and 25–31, and it counts as one
                // of our random names only if that 7-character tail equals the first 7 characters
                // of Utils.getCheckBit of the 25-character head.
                String firstPart = SafeCalls.substring(str, 0, 25);
                String checkBit = SafeCalls.substring(str, 25);
                Logger.i(TAG, "str is %s, checkBit is %s", firstPart, checkBit);
                if (!SafeCalls.safeEquals(SafeCalls.substring(Utils.getCheckBit(firstPart), 0, 7), checkBit)) {
                    // 说明不是随机生成的文件
                    continue;
                }
                // Records store absolute paths while str is a bare name, so containment rather
                // than equality marks a file as still in use.
                if ((abLocalPath != null && abLocalPath.contains(str))
                        || (configLocalPath != null && configLocalPath.contains(str))
                        || (expLocalPath != null && expLocalPath.contains(str))) {
                    continue;
                }

                // The report is sent whenever an unreferenced file is found; actual deletion
                // depends on the gray switch below.
                MReporter.report(ErrorCode.FindUselessFiles.code, "find useless files: " + str);
                if (GrayUtils.openOptDelFiles()) {
                    FileUtils.delete(file, "BS");
                    Logger.i(TAG, "delete useless file: %s", file.getName());
                }
            }
            Logger.i(TAG, "end delete useless file");
        }
    }

    /**
     * 更新数据
     *
     * @param localKey mmkv key
     * @param data 需要加密保存的数据
     * @param version 数据版本号
     * @throws IOException 加密结果为空或写文件失败
     */
    public static void upgradeData(String localKey, byte[] data, String version)
            throws IOException {
        synchronized (LOCK) {
            Logger.i(TAG, "begin upgrade data for %s", localKey);
            // Each upgrade gets its own 16-character random key, and that key is stored in the
            // record beside the file path so the file can later be decrypted.
            String secretKey = MUtils.getRandomString(16);
            SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "AES");
            byte[] encData = MUtils.encryptLocal(data, key);
            if (encData == null || encData.length <= 0) {
                Logger.e(TAG, "encrypt data fail");
                MReporter.report(ErrorCode.EncryptDataNUll.code, "encrypted data is null", localKey);
                // encryptData 是空，说明异常，不需要覆写本地文件
                throw new IOException("[saveData] Not allowed to write empty data to local file");
            }
            Logger.i(TAG, "encrypted length is " + encData.length);
            // 加密后的 data 保存到本地
            File unableFile = FileUtils.getStorageDir(PddActivityThread.getApplication(), StorageType.BASIC_SUPPORT);
            String unablePath = unableFile.getAbsolutePath();
            // Cleanup only considers names that pass the check-bit test, so only files whose names
            // keep that form can ever be removed as useless.
            String fileName = MUtils.getName();
            // The file is written before the record changes, so an IOException here leaves the old
            // record and the old file intact.
            MUtils.safelyWriteToFile(encData, unablePath, fileName);
            // Captured before the put so the previous file can still be located and deleted once
            // the record points elsewhere.
            String oldFilePath = getLocalFileName(localKey);
            String newFilePath = unablePath + File.separator + fileName;
            // 新的路径保存到 mmkv 中, fileName 是随机生成的文件名
            LocalInfo localInfo = new LocalInfo(version, unablePath + File.separator + fileName, secretKey);
            mmkv.get().put(localKey, GsonUtil.toJson(localInfo));
            // Reading the record back shows which path the store really holds now, rather than the
            // one we tried to write.
            String newFilePathMMKV = getLocalFileName(localKey);
            // 删除旧的路径文件
            if (oldFilePath != null && !SafeCalls.safeEquals(oldFilePath, newFilePathMMKV)) {
                File file = new File(oldFilePath);
                FileUtils.delete(file, "BS");
                Logger.i(TAG, "delete old file %s", oldFilePath);
            }
            // 如果新的路径没保存成功，则删除文件
            if (newFilePathMMKV != null && !SafeCalls.safeEquals(newFilePathMMKV, newFilePath)) {
                File file = new File(newFilePath);
                FileUtils.delete(file, "BS");
                MReporter.report(ErrorCode.SaveInfoToMMKVFail.code, "save new file path fail", localKey);
                Logger.e(TAG, "newFilePath save mmkv fail, delete new file");
            }
            Logger.i(TAG, "end upgrade data for %s", localKey);
        }
    }
}
