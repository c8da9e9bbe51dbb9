/*
 * Provides a fallback when a so fails to extract to disk. For whitelisted so names, when the
 * feature is enabled and the error message reports a permission or no-space failure, it opens
 * lib<name>.7z from the APK assets for the device ABI and decompresses it in memory. It then
 * checks the entry name against the so name and virtual version and stores the bytes with
 * MemSoManager. retryUnpackToMemory is the entry point, unpackFrom7z does the archive work, and
 * readStreamToBytes drains streams into byte arrays.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.text.TextUtils;
import android.util.Pair;

import com.melvetor.android.common.build.SoBuildInfo;
import com.melvetor.android.common.util.DeviceUtils;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.so_loader.so.MemSoManager;
import com.valdanor.pinduoduo.so_loader.so.SoData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import xmg.mobilebase.sevenz.SevenZEntry;
import xmg.mobilebase.sevenz.SevenZInputStream;

/**
 * so解压到磁盘出错时，兜底从assets中的7z解压到内存
 */
class MemSoUnpacker {

    private static final String TAG = "MemSoUnpackManager";

    /**
     * Returns ret unchanged unless ret is -1 and every gate passes; then returns 0 once bytes for
     * soName are in MemSoManager, or -1 when the archive could not be unpacked.
     */
    public static long retryUnpackToMemory(long ret, String soName, SoBuildInfo soBuildInfo, String errMsg) {
        if (ret != -1) {
            return ret;
        }
        // 过滤
        if (!MemSoManager.isWhitelisted(soName)) {
            return ret;
        }
        // 实验决策
        if (!MemSoManager.isMemSoEnabled()) {
            return ret;
        }

        // 错误码分类:仅权限或空间不足时才触发内存解压
        if (!TextUtils.isEmpty(errMsg)) {
            Logger.i(TAG, "MemSoUnpack " + soName + " errMsg:" + errMsg);
            if (errMsg.contains("Permission denied") || errMsg.contains("No space left on device")) {

                // double check
                if (MemSoManager.getMemSo(soName) != null) {
                    Logger.i(TAG, "MemSoUnpack " + soName + " success, already by recheck 1");
                    return 0;
                }

                SoMonitor.reportMemSoUnpack(soName, "start", errMsg, null);
                Pair<SoData, String> pair = unpackFrom7z(soName, soBuildInfo);
                SoData soData = pair.first;
                if (soData == null) {
                    SoMonitor.reportMemSoUnpack(soName, "fail", errMsg, pair.second);
                    Logger.w(TAG, pair.second);
                    return -1;
                } else {
                    SoMonitor.reportMemSoUnpack(soName, "success", errMsg, null);
                    Logger.i(TAG, pair.second);
                }

                // double check
                String key = (soName + "_mem_so").intern();
                synchronized (key) {
                    if (MemSoManager.getMemSo(soName) != null) {
                        Logger.i(TAG, "MemSoUnpack " + soName + " success, already by recheck 2");
                        return 0;
                    }
                    MemSoManager.putMemSo(soName, soData);
                }

                return 0;
            }
        }

        return ret;
    }

    private static Pair<SoData, String> unpackFrom7z(String soName, SoBuildInfo buildInfo) {
        SevenZInputStream sevenZipInputStream = null;
        String failMsg = "MemSoUnpack " + soName + " fail, ";
        try {
            boolean is64 = DeviceUtils.is64Bit();
            Logger.i(TAG, "MemSoUnpack " + soName + " start to memory is64:" + is64);

            String abiDir;
            // Two ABI folders are used: 64-bit devices read arm64-v8a, others armeabi-v7a, e.g.
            // so_arm64-v8a/libfoo.7z for soName foo.
            if (is64) {
                abiDir = "arm64-v8a";
            } else {
                abiDir = "armeabi-v7a";
            }
            InputStream asset7zIn = NewBaseApplication.getContext().getResources().getAssets().open("so_" + abiDir + "/lib" + soName + ".7z");
            // The whole archive is read into memory before decompression, and readStreamToBytes
            // also closes the asset stream.
            byte[] byteArray = readStreamToBytes(asset7zIn);
            if (byteArray == null || byteArray.length == 0) {
                failMsg += "copy 7z fail";
                return new Pair<>(null, failMsg);
            }

            // 内存中解压
            sevenZipInputStream = new SevenZInputStream(new ByteArrayInputStream(byteArray));
            SevenZEntry entry;
            // Only the first .so entry that gets this far is used, since the method returns from
            // inside the loop; an archive with no .so entry ends with the bare fail message.
            while ((entry = sevenZipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory() || TextUtils.isEmpty(entry.getName()) || !entry.getName().endsWith(".so")) {
                    Logger.i(TAG, "MemSoUnpack ignore entry:" + entry.getName());
                    continue;
                }
                String entryName = entry.getName();
                String[] items = entryName.split("_|\\.");
                // Splitting on '_' or '.' must give at least four pieces.
                if (items.length < 4) {
                    Logger.e(TAG, "MemSoUnpack invalid entryName:" + entryName);
                    continue;
                }
                String[] nameItems = entryName.substring(0, entryName.length() - 3).split("_");
                // Example: for "libfoo_1_" plus a 32-character segment plus ".so" (44 chars),
                // nameItems is [libfoo, 1, <32 chars>], sub is 1, and the end index is 44-1-2-32-3
                // = 6, so realName is substring(3, 6) = "foo".
                int sub = nameItems[nameItems.length - 2].length();
                // Drops the 3-char prefix, and from the end drops the whole version's length (split
                // on "_" alone, so a version containing "." counts in full) plus 2 + 32 + 3 chars.
                // The result must equal soName exactly, or the unpack fails.
                String realName = entryName.substring(3, entryName.length() - sub - 2 - 32 - 3);
                if (!soName.equals(realName)) {
                    failMsg += "name not equals";
                    return new Pair<>(null, failMsg);
                }
                String libVersionName = entryName.substring(0, entryName.length() - 3);
                // The virtual version only has to appear somewhere in the entry name without
                // ".so".
                if (!libVersionName.contains(buildInfo.virtualVersion)) {
                    failMsg += "virtual not equals";
                    return new Pair<>(null, failMsg);
                }
                // Reads the current entry's bytes; readStreamToBytes closes the 7z stream
                // afterwards, so this is the last read before the method returns.
                byte[] byteArray1 = readStreamToBytes(sevenZipInputStream);
                if (byteArray1 == null || byteArray1.length == 0) {
                    failMsg += "unpack 7z fail";
                    return new Pair<>(null, failMsg);
                }

                return new Pair<>(new SoData(byteArray1, buildInfo.version, libVersionName), "MemSoUnpack " + soName + " success");
            }
        } catch (Exception e) {
            Logger.e(TAG, "MemSoUnpack err:", e);
            failMsg += NullSafeOps.safeExceptionMessage(e);
        } finally {
            IoUtils.closeQuietly(sevenZipInputStream);
        }
        return new Pair<>(null, failMsg);
    }

    /**
     * Drains the stream through an 8 KB buffer until read returns 0 or less, closing both streams
     * in every case; returns null on any exception, which callers treat like an empty result.
     */
    private static byte[] readStreamToBytes(InputStream inputStream) {
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            while (true) {
                bytesRead = inputStream.read(buffer);
                if (bytesRead <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
            }
            return outputStream.toByteArray();
        } catch (Exception e) {
            Logger.e(TAG, "copyStreamToByteArray err:", e);
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(outputStream);
        }
        return null;
    }
}
