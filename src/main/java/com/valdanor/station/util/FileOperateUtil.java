/*
 * Small file helpers: one deletes a single regular file and the other copies one file's bytes to
 * another through NIO channels. Both log their outcome and report it as a boolean instead of
 * throwing.
 */
package com.valdanor.station.util;

import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FileOperateUtil {
    /**
     * 删除指定路径的文件
     *
     * @param filePath 文件路径
     */
    public static boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        // Directories and missing paths fall through to the false branch, so only an existing
        // regular file is deleted.
        if (NullSafeOps.safeFileExists(file) && file.isFile()) {
            boolean isSuccess = SensitiveApiGuard.deleteFile(file);
            PLog.i("FileOperateUtil", "deleteSingleFile:" + filePath + ", isSuccess: " + isSuccess);
            return isSuccess;
        }
        PLog.i("FileOperateUtil", "deleteSingleFile:" + filePath + ", isExists: " + NullSafeOps.safeFileExists(file));
        return false;
    }


    /**
     * Opening dst for writing creates it or truncates its existing content. src is then copied
     * from offset 0 for its full size in one transferTo call. The method returns true once that
     * call completes and false on any exception, such as a missing src.
     */
    public static boolean copyFile(File src, File dst) {
        PLog.i("FileOperateUtil", "copyFile src: " + src + ", dst: " + dst);
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        } catch (final Exception e) {
            PLog.e("FileOperateUtil", Log.getStackTraceString(e));
            return false;
        } finally {
            // A failure while closing is only logged and does not change the value already
            // returned.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (Exception e) {
                PLog.e("FileOperateUtil", Log.getStackTraceString(e));
            }
        }
    }
}
