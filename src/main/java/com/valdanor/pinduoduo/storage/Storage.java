/*
 * Static facade for per-scope internal directories, file deletion and external storage space.
 * Every directory or delete call asks StorageApiHolder for a fresh StorageApi, which is a
 * reflective instance of implClass when one is set and a DefaultStorageApi otherwise. The default
 * places each scope in a subdirectory named by its value under the files, cache or data directory,
 * and creates that subdirectory on demand.
 */
package com.valdanor.pinduoduo.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.valdanor.pinduoduo.reflect.Reflector;

import java.io.File;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class Storage {
    public static File getFilesDir(Context context, StorageScope scope) {
        return StorageApiHolder.getInstance().getFilesDir(context, scope);
    }

    public static File getCacheDir(Context context, StorageScope scope) {
        return StorageApiHolder.getInstance().getCacheDir(context, scope);
    }

    public static File getDataDir(Context context, StorageScope scope) {
        return StorageApiHolder.getInstance().getDataDir(context, scope);
    }

    public static boolean delete(File sourceFile, String callerTag) {
        return StorageApiHolder.getInstance().delete(sourceFile, callerTag);
    }

    public static void deleteFile(File sourceFile, String callerTag) {
        // The implementation's boolean result is discarded here.
        StorageApiHolder.getInstance().deleteFile(sourceFile, callerTag);
    }

    // [totalSize, availableSize] in bytes
    public static long[] getStorageSpace() {
        long[] space;

        // Stays {0, 0} when external storage is not mounted or when any step below throws.
        space = new long[2];
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File path = SensitiveApiGuard.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize;
                long totalSize;
                long availableBlockSize;
                // Before API 18 the int getters are used, but the locals are long, so the products
                // below are computed in long. For example, 4096-byte blocks times 1,000,000 blocks
                // gives 4,096,000,000, which is past the int range.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = stat.getBlockSizeLong();
                    totalSize = stat.getBlockCountLong();
                    availableBlockSize = stat.getAvailableBlocksLong();
                } else {
                    blockSize = stat.getBlockSize();
                    totalSize = stat.getBlockCount();
                    availableBlockSize = stat.getAvailableBlocks();
                }
                space[0] = totalSize * blockSize;
                space[1] = availableBlockSize * blockSize;
            }
        } catch (Exception e) {
            // ignore
        }

        return space;
    }

    static class StorageApiHolder {
        static Class<StorageApi> implClass;

        /**
         * Nothing is cached: each call builds a new instance, and any reflection failure silently
         * falls back to the default.
         */
        public static StorageApi getInstance() {
            if (implClass != null) {
                try {
                    return Reflector.of(implClass, "StorageApiAdapter#getInternalStorage").newInstance();
                } catch (Exception ex) {
                    // ignore
                }
            }
            return new DefaultStorageApi();
        }
    }

    static class DefaultStorageApi implements StorageApi {
        private boolean ensureDirectory(File dir) {
            // Reports true whenever the path exists, even if it is not a directory. Callers ignore
            // the result, so a failed mkdirs still hands back the path.
            return !dir.exists() ? dir.mkdirs() : true;
        }

        private boolean deleteRecursively(File source) {
            boolean result = true;
            // Children are deleted first because a directory that still holds entries cannot be
            // removed. Their individual results are ignored, so only the directory's own deletion
            // decides the result.
            if (source.isDirectory()) {
                File[] children = source.listFiles();
                if (children != null) {
                    for (int index = 0; index < children.length; index++) {
                        deleteRecursively(children[index]);
                    }
                }
                result = SensitiveApiGuard.deleteFile(source);    // delete the directory itself
            } else if (source.exists()) { // 文件不存在不算删除失败
                result = SensitiveApiGuard.deleteFile(source);
            }
            return result;
        }

        @Override
        public File getFilesDir(Context context, StorageScope scope) {
            File filesDir = new File(context.getFilesDir(), scope.getValue());
            ensureDirectory(filesDir);
            return filesDir;
        }

        @Override
        public File getCacheDir(Context context, StorageScope scope) {
            File cacheDir = new File(context.getCacheDir(), scope.getValue());
            ensureDirectory(cacheDir);
            return cacheDir;
        }

        @Override
        public File getDataDir(Context context, StorageScope scope) {
            File dataDir;
            // Context.getDataDir exists from API 24; older versions read the same path from
            // ApplicationInfo.dataDir.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dataDir = context.getDataDir();
            } else {
                String dataDirPath = context.getApplicationInfo().dataDir;
                dataDir = new File(dataDirPath);
            }
            File targetDataDir = new File(dataDir, scope.getValue());
            ensureDirectory(targetDataDir);
            return targetDataDir;
        }

        @Override
        public boolean delete(File sourceFile, String callerTag) {
            // A single guarded delete with no recursion, unlike deleteFile.
            return SensitiveApiGuard.deleteFile(sourceFile);
        }

        @Override
        public boolean deleteFile(File sourceFile, String callerTag) {
            return deleteRecursively(sourceFile);
        }
    }
}
