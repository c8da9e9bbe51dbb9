/*
 * Saves bitmaps as JPEG files in app folders and deletes files and whole folder trees.
 * saveBitmapTo creates the target folder if needed, names the file by a timestamp and returns its
 * absolute path, or an empty string on failure. deletePath picks deleteFile or the recursive
 * deleteDirectory by what the path is. cleanupOldPhotos logs folder sizes, clears the photos
 * folder, and keeps the retry folder while re-upload is pending. The retry folder path is built
 * once and cached in a static field.
 */
package com.valdanor.station.biztools.image;

import android.app.PddActivityThread;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.station.biztools.reupload.ImageReUploadManager;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.util.storage.ExternalStorage;
import com.valdanor.station.util.storage.PathType;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.File;
import java.io.FileOutputStream;

public class ImageFileManager {
    /**
     * Absolute path of the retry folder, set on the first getRetryDir call and reused after that.
     */
    private static String retryDir;

    /**
     * Files saved here survive cleanupOldPhotos while re-upload is needed, because that method
     * returns before it clears the retry folder.
     */
    public static String saveToRetryDir(Bitmap bitmap){
        return saveBitmapTo(bitmap, getRetryDir());
    }

    /**
     * The photos folder is deleted on every cleanupOldPhotos call, whatever the re-upload state.
     */
    public static String saveToPhotosDir(Bitmap bitmap) {
        return saveBitmapTo(bitmap, PddActivityThread.currentApplication().getFilesDir() + File.separator + "photos");
    }

    /**
     * Never returns null: the result is the written file's absolute path, or an empty string when
     * the folder can't be made or the write throws.
     */
    public static String saveBitmapTo(Bitmap mBit, String targetPath) {
        PLog.i("LoadBitmapUtils", "Save Path=" + targetPath);
        String path = "";
        if (!ensureDir(targetPath)) {
            PLog.e("LoadBitmapUtils", "TargetPath isn't exist");
        } else {
            // The file name is only the local timestamp plus .jpg, so two saves with the same
            // timestamp value in one folder write the same file.
            File photoFile = new File(targetPath, TimeStamp.getRealLocalTimeV2() + ".jpg");
            path = photoFile.getAbsolutePath();
            PLog.i("LoadBitmapUtils", "save pic path:" + path);
            try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                // JPEG at quality 80; on a write error the path is cleared again.
                mBit.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
                PLog.i("LoadBitmapUtils", "The picture is save to your phone!");
            } catch (Exception e) {
                PLog.e("LoadBitmapUtils", NullSafeOps.safeExceptionMessage(e));
                path = "";
            }
        }
        return path;
    }

    /**
     * True when the path already exists, without checking that it is a directory; otherwise true
     * only if mkdirs creates it along with any missing parents.
     */
    static boolean ensureDir(String dirPath) {
        File dir = new File(dirPath);
        if (NullSafeOps.safeFileExists(dir)) {
            return true;
        }
        return dir.mkdirs();
    }

    /**
     * Empty or nonexistent paths give false; an existing path goes to deleteFile if it is a file
     * and to deleteDirectory otherwise.
     */
    public static boolean deletePath(String path) {
        PLog.i("LoadBitmapUtils", "delete path:" + path);
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // The marker string maicaimendianduan is redirected to the retry folder rather than being
        // treated as a relative path.
        if (NullSafeOps.safeStringEquals(path,"maicaimendianduan")){
            path = getRetryDir();
        }

        File file = new File(path);
        if (!NullSafeOps.safeFileExists(file)) {
            return false;
        }
        if (file.isFile()) {
            return deleteFile(path);
        } else {
            return deleteDirectory(path);
        }
    }


    public static void cleanupOldPhotos() {
        // The three listings only feed the log counts; listFiles returns null for a missing
        // folder, and that is logged as 0.
        File maicaEnv = new File(SensitiveApiGuard.getExternalStorageDirectory().getAbsolutePath() + "/maicaimendianduan");
        File[] maicaiFiles = maicaEnv.listFiles();
        Logger.i("LoadBitmapUtils", "maicaimendianduan files count:" + (maicaiFiles != null ? maicaiFiles.length : 0));
        File filePath = new File(PddActivityThread.currentApplication().getFilesDir() + File.separator + "photos");
        File[] photoFiles = filePath.listFiles();
        Logger.i("LoadBitmapUtils", "photos files count:" + (photoFiles != null ? photoFiles.length : 0));

        File retryFilePath = new File(getRetryDir());
        File[] retryFiles = retryFilePath.listFiles();
        Logger.i("LoadBitmapUtils", "retryPath files count:" + (retryFiles != null ? retryFiles.length : 0));

        deleteDirectory(PddActivityThread.currentApplication().getFilesDir() + File.separator + "photos");

        // On PDA devices with the switch on, the OCR folder is cleared before the re-upload check,
        // so it goes even while uploads are pending.
        if (AppInfo.isPda() && AbTest.isTrue("ab_external_his_ocr_delete_pda_52801", true)) {
            File ocrDir = ExternalStorage.getStorageFile(PathType.OCR_SAVE, false);
            if (ocrDir != null && NullSafeOps.safeFileExists(ocrDir)) {
                deleteDirectory(ocrDir.getAbsolutePath());
            }
        }
        //重传开关开启不删除图片
        if (ImageReUploadManager.getInstance().needReUpload()) {
            return;
        }
        // Both branches clear the retry folder; only PDA devices also clear the external
        // maicaimendianduan folder.
        if (AppInfo.isPda()) {
            //清理maicaimendianduan文件夹，使用外部存储路径拼接pda业务机器图片
            deleteDirectory(SensitiveApiGuard.getExternalStorageDirectory().getAbsolutePath() + "/maicaimendianduan");
            deleteDirectory(getRetryDir());
        } else {
            deleteDirectory(getRetryDir());
        }
    }


    /**
     * True only when the path is an existing regular file and the guarded delete succeeds; a
     * directory gives false.
     */
    public static boolean deleteFile(String filePath) {
        boolean isFileDeleted = false;
        File file = new File(filePath);
        // 路径为文件且不为空则进行删除
        if (NullSafeOps.safeFileExists(file) && file.isFile()) {
            if (SensitiveApiGuard.deleteFile(file)) {
                PLog.i("LoadBitmapUtils", "Copy_Delete.deleteSingleFile:" + filePath + "success！");
                isFileDeleted = true;
            }
        }
        return isFileDeleted;
    }


    /**
     * Removes depth-first: files and subfolders go before the folder itself. A missing path, a
     * plain file or a listing that returns null gives false, and an empty folder is deleted
     * straight away.
     */
    public static boolean deleteDirectory(String directoryPath) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        PLog.i("LoadBitmapUtils", "deleteDirectory:" + directoryPath + ",threadName=" + Thread.currentThread().getName());
        if (!directoryPath.endsWith(File.separator)) {
            directoryPath = directoryPath + File.separator;
        }
        File dirFile = new File(directoryPath);
        boolean isDeleteSuccess = true;
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if ((!NullSafeOps.safeFileExists(dirFile)) || (!dirFile.isDirectory())) {
            return false;
        }
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        if (files == null) {
            PLog.i("LoadBitmapUtils", "files is null");
            return false;
        }
        // The first failed child stops the loop. Entries already removed stay removed, so a false
        // result can leave a partly emptied tree. Entries that are neither file nor directory are
        // skipped.
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                isDeleteSuccess = deleteFile(files[i].getAbsolutePath());
                if (!isDeleteSuccess) {
                    break;
                }
            } // 删除子目录
            else if (files[i].isDirectory()) {
                isDeleteSuccess = deleteDirectory(files[i]
                        .getAbsolutePath());
                if (!isDeleteSuccess) {
                    break;
                }
            }
        }
        if (!isDeleteSuccess) {
            return false;
        }
        // 删除当前目录
        if (SensitiveApiGuard.deleteFile(dirFile)) {
            PLog.i("LoadBitmapUtils", "Copy_Delete.deleteDirectory:" + directoryPath + "success！");
            return true;
        } else {
            return false;
        }
    }




    /**
     * Builds filesDir/retry_photos once; nothing here creates the folder, so the cached path may
     * not exist until saveBitmapTo makes it.
     */
    private static String getRetryDir() {
        if (null == retryDir) {
            retryDir = new File(PddActivityThread.currentApplication().getFilesDir() + File.separator + "retry_photos").getAbsolutePath();
        }
        return retryDir;
    }
}
