/*
 * Builds File locations on external storage: a public app folder under DCIM with optional
 * per-ImageSource subfolders, and app-private scene folders inside the external files directory.
 * Missing directories are created through ensureDir, but whether mkdirs succeeded is not checked
 * by callers. getStorageFile and getExternalStorageRoot first call EfixPatchProxy, and when it
 * reports intercepted they return its result instead of running their own body.
 */
package com.valdanor.station.util.storage;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.File;

public class ExternalStorage {

    /**
     * 获取app目录
     */
    public static File getAppRootDir() {
        File file = new File(getDcimDir(), "买菜门店");
        ensureDir(file);
        return file;
    }


    /**
     * 获取app指定图片来源的存储目录
     */
    public static File getSourceDir(ImageSource imageSource) {
        // NORMAL has an empty label, so it resolves to the app root folder itself rather than a
        // subfolder.
        if (!TextUtils.isEmpty(imageSource.getLabel())) {
            File file = new File(getAppRootDir(), imageSource.getLabel());
            ensureDir(file);
            return file;
        }

        return getAppRootDir();
    }

    /**
     * 获取app指定场景的存储目录(私有)
     *
     * @param create 是否创建目录
     */
    public static File getStorageFile(PathType pathType, boolean create) {
        PatchResult patchResult = EfixPatchProxy.proxyStaticTwoArgs(pathType, create ? (byte) 1 : (byte) 0, 3005);
        if (patchResult.intercepted) {
            return (File) patchResult.result;
        }
        // Null when the external files directory can't be obtained; the root is looked up a second
        // time below.
        if (getExternalStorageRoot() == null) {
            return null;
        }
        if (!TextUtils.isEmpty(pathType.getDir())) {
            File storageFile = new File(getExternalStorageRoot(), pathType.getDir());
            // With create false the File is returned whether or not the directory exists.
            if (create) {
                ensureDir(storageFile);
            }
            return storageFile;
        }
        // An empty dir name yields null rather than the root.
        return null;
    }

    /**
     * 外部存储根目录
     */
    private static File getBaseRoot() {
        return SensitiveApiGuard.getExternalStorageDirectory();
    }

    /**
     * /sdcard/DCIM
     * DCIM/Camera里保存着从相机、数码相机、扫描设备或与之兼容的设备所拍摄的数字照片
     */
    private static File getDcimDir() {
        File file = new File(getBaseRoot(), "DCIM");
        ensureDir(file);
        return file;
    }

    /**
     * 应用在外部存储上的私有文件目录，获取失败时返回null
     */
    private static File getExternalStorageRoot() {
        PatchResult patchResult = EfixPatchProxy.proxyStaticNoArgs(3002);
        if (patchResult.intercepted) {
            return (File) patchResult.result;
        }
        try {
            return SensitiveApiGuard.getExternalFilesDir(PddActivityThread.currentApplication(), null);
        } catch (Exception e) {
            PLog.e("ExternalStorage", e);
        }
        return null;
    }

    private static boolean ensureDir(File dirIs) {
        boolean exists = NullSafeOps.safeFileExists(dirIs);
        if (!exists) {
            return dirIs.mkdirs();
        }
        return true;
    }

}
