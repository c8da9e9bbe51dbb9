/*
 * Storage helpers. One reports total and available bytes of external storage. Another hands file
 * checks to a single service instance that is created through Reflector on first use and shared by
 * every later call.
 */
package com.valdanor.pinduoduo.device;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.reflect.Reflector;
import com.valdanor.pinduoduo.storage.EnvironmentUtils;
import com.valdanor.pinduoduo.storage.FileChecker;

import java.io.File;

public class StorageUtils {

    public static boolean copyFile(File file, String path) {
        return StorageServiceHolder.getStorageService().checkFile(file, path);
    }

    public static long[] getStorageStats() {
        // Index 0 holds total bytes and index 1 holds available bytes. Both stay 0 when storage is
        // not mounted, the directory is null, or any step throws.
        long [] stats = new long[2];
        try {
            String state = EnvironmentUtils.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File dir = EnvironmentUtils.getExternalStorageDirectory();
                if (dir == null) {
                    return stats;
                }
                StatFs fs = new StatFs(dir.getPath());
                // The long getters exist from API 18. Older releases only have int getters, but
                // their results are stored in long variables, so the products cannot overflow int.
                // For example, 4096 × 1,000,000 = 4,096,000,000.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    long blockSize = fs.getBlockSizeLong();
                    long blockCount = fs.getBlockCountLong();
                    long availableBlockCount = fs.getAvailableBlocksLong();
                    stats[0] = blockCount * blockSize;
                    stats[1] = availableBlockCount * blockSize;
                } else {
                    long blockSize = fs.getBlockSize();
                    long blockCount = fs.getBlockCount();
                    long availableBlockCount = fs.getAvailableBlocks();
                    stats[0] = blockCount * blockSize;
                    stats[1] = availableBlockCount * blockSize;
                }
            }
        } catch (Exception exception) {
            Logger.e("Pdd.StorageApi", exception);
        }
        return stats;
    }

    /**
     * Lazily creates one FileChecker with double-checked locking. The volatile field makes a fully
     * built instance visible to threads that skip the lock.
     */
    public static class StorageServiceHolder {
        private static volatile FileChecker serviceInstance = null;
        private static Class<FileChecker> serviceClass;

        public static FileChecker getStorageService() {
            if (serviceInstance == null) {
                synchronized (StorageServiceHolder.class) {
                    // The second check inside the lock stops two threads that both saw null from
                    // each creating an instance.
                    if (serviceInstance == null) {
                        try {
                            Reflector reflector = Reflector.of(serviceClass, "StorageApi#getStorageService");
                            serviceInstance = (FileChecker) reflector.newInstance();
                        } catch (Exception ex) {
                            Logger.e("Pdd.StorageApi", "exception in init IStorageService", ex);
                        }
                    }
                }
            }

            return serviceInstance;
        }
    }
}
