/*
 * Builds and manages paths under a cache folder obtained from Storage, and creates or deletes
 * files there. createTimestampDir and resolvePath place a path under that base folder, and
 * getColorImagePath strips the base folder off again to name color images. ensureDirs, ensureFile
 * and removeFaceFiles log and report failure as false or null instead of throwing.
 */
package com.valdanor.pinduoduo.faceantispoofing.detect;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.storage.StorageScope;

import java.io.File;

public class FileUtil {

    public static String getBaseDir() {
        // Recomputed on every call, so each caller reads the base folder fresh from Storage.
        return Storage.getCacheDir(NewBaseApplication.getContext(), StorageScope.FACE_ANTI_SPOOFING).toString();
    }

    /**
     * 工作目录生成
     * @return 工作目录
     */
    public static String createTimestampDir() {
        // Ends in a separator, so file names can be appended directly; two calls in the same
        // millisecond give the same folder.
        return getBaseDir() + File.separator + System.currentTimeMillis() + File.separator;
    }

    /**
     * 获取路径全路径
     * @param relativePath 相对路径
     * @return 全路径
     */
    public static String resolvePath(String relativePath) {
        return getBaseDir() + File.separator + relativePath;
    }

    /**
     * 获取色值图地址
     * @param basePath 基础路径
     * @param index 几次递增
     * @return 色值地址
     */
    public static String getColorImagePath(String basePath, int index) {
        // A path shorter than the base folder returns an empty string instead of a name.
        if (NullSafeOps.safeStringLength(basePath) < NullSafeOps.safeStringLength(getBaseDir())) {
            return "";
        }
        // Drops the base folder, the separator after it and the last character: base /c, path
        // /c/123/ and index 2 give 123_color_2.jpg.
        return SafeOperations.safeSubstringRange(basePath, NullSafeOps.safeStringLength(getBaseDir()) + 1,
                NullSafeOps.safeStringLength(basePath) - 1) + "_color_" + index + ".jpg";
    }

    /**
     * 文件命名
     * @param index 几次递增
     * @return 色值命名
     */
    public static String getColorFileName(int index) {
        return "color_" + index + ".jpg";
    }

    /**
     * 确保目录存在
     *
     * @param dirPath 目录路径
     * @return 是否创建成功或者存在
     */
    public static boolean ensureDirs(String dirPath) {
        // Returns true when the folder already exists or mkdirs creates it; an empty path or an
        // exception gives false.
        if (TextUtils.isEmpty(dirPath)) {
            Logger.i("FaceAntiSpoofing.FileUtil", "dirs path is empty");
            return false;
        }
        try {
            File file = new File(dirPath);
            if (!file.exists()) {
                return file.mkdirs();
            }
        } catch (Exception e) {
            Logger.e("FaceAntiSpoofing.FileUtil", "mk dirs exception");
            return false;
        }
        return true;
    }

    /**
     * 确保文件存在
     * @param filePath 文件路径
     * @return 文件，失败时为null
     */
    public static File ensureFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Logger.i("FaceAntiSpoofing.FileUtil", "file path is empty");
            return null;
        }
        try {
            File file = new File(filePath);
            File parent = file.getParentFile();
            // A bare file name has no parent, so it is rejected instead of being created in the
            // working directory.
            if (parent == null) {
                Logger.i("FaceAntiSpoofing.FileUtil", "file parent null");
                return null;
            }
            if (!parent.exists()) {
                // A failed mkdirs is only logged; createNewFile below then fails or throws, and
                // either way the method returns null.
                boolean mkdirsSuccess = parent.mkdirs();
                Logger.i("FaceAntiSpoofing.FileUtil", "mk parent dirs success: " + mkdirsSuccess);
            }
            if (!file.exists()) {
                boolean createSuccess = file.createNewFile();
                Logger.i("FaceAntiSpoofing.FileUtil", "create file success: " + createSuccess);
                // An existing file skips this branch and is returned untouched.
                if (!createSuccess) {
                    return null;
                }
            }
            return file;
        } catch (Exception e) {
            Logger.i("FaceAntiSpoofing.FileUtil", "e: " + (NullSafeOps.safeExceptionMessage(e)));
            return null;
        }
    }

    /**
     * 删除文件
     * @param saveFilePath 文件路径
     * @return 删除成功还是失败
     */
    public static boolean removeFaceFiles(String saveFilePath) {
        if (TextUtils.isEmpty(saveFilePath)) {
            return false;
        }
        try {
            File file = new File(saveFilePath);
            if (file.exists()) {
                // Only an existing path is deleted through Storage; a missing file, an empty path
                // or an exception returns false.
                return Storage.delete(file, "com.valdanor.pinduoduo.faceantispoofing.utils");
            }
        } catch (Exception e) {
            Logger.e("FaceAntiSpoofing.FileUtil", "e: " + NullSafeOps.safeExceptionMessage(e));
        }
        return false;
    }
}
