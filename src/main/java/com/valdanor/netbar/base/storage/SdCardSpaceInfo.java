/*
 * Reports the total and available bytes of external storage as a two-element array, total first,
 * each computed as a StatFs block count times the block size. The array stays all zeros when the
 * storage is not mounted or when any step throws. A thrown exception is only logged, so callers
 * must treat zeros as a missing reading.
 */
package com.valdanor.netbar.base.storage;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.valdanor.core.log.Logger;

import java.io.File;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class SdCardSpaceInfo {

    public static long[] getSdCardSpace() {
        long[] sdCardInfo = new long[2];
        try {
            String sDcString = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(sDcString)) {
                File pathFile = SensitiveApiGuard.getExternalStorageDirectory();
                StatFs statfs = new StatFs(pathFile.getPath());

                // 获取SDCard上BLOCK总数
                long nTotalBlocks;
                // 获取SDCard上每个block的SIZE
                long nBlockSize;
                // 获取可供程序使用的Block的数量
                long nAvailaBlocks;

                // API 18 and later use the long getters. Older versions store the int results in
                // long variables, so the products are computed in long. For example, 1,000,000
                // blocks of 4096 bytes give 4,096,000,000 bytes without overflowing int.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // since API 18
                    nBlockSize = statfs.getBlockSizeLong();
                    nTotalBlocks = statfs.getBlockCountLong();
                    nAvailaBlocks = statfs.getAvailableBlocksLong();
                    sdCardInfo[0] = nTotalBlocks * nBlockSize; // sd卡总空间
                    sdCardInfo[1] = nBlockSize * nAvailaBlocks; // sd卡可用空间
                } else {
                    nBlockSize = statfs.getBlockSize();
                    nTotalBlocks = statfs.getBlockCount();
                    nAvailaBlocks = statfs.getAvailableBlocks();
                    sdCardInfo[0] = nTotalBlocks * nBlockSize; // sd卡总空间
                    sdCardInfo[1] = nBlockSize * nAvailaBlocks; // sd卡可用空间
                }
            }
        } catch (Exception ex) {
            Logger.e("Pdd.StorageApi", ex);
        }
        return sdCardInfo;
    }
}
