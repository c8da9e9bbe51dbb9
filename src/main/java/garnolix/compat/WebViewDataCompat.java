/*
 * On Android P and later, keeps WebView data directories from clashing between processes in one of
 * two ways, chosen by configureDataDirectory. One gives the platform WebView and the meco WebView
 * the same per-process data directory suffix. The other visits a lock file in each of two app
 * directories: an existing file that cannot be locked, or whose open or lock call throws, is
 * deleted and then recreated empty if the delete worked. Errors are logged through MLog and never
 * thrown to the caller.
 */
package garnolix.compat;

import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.android.meco.base.utils.FileUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import meco.logger.MLog;

public class WebViewDataCompat {
  private static final String TAG = "Uno.FastJsApiCompat";

  /**
   * Does nothing below API 28 (P). When enableLockRecreate is true, the suffix argument is
   * ignored.
   */
  public static void configureDataDirectory(String privateDirSuffix, boolean enableLockRecreate, Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (enableLockRecreate) {
        MLog.i(TAG, "setWebViewCompatibility, enable lock recreate: %b");
        tryLockOrRecreateData(context);
      } else {
        setDataDirectorySuffix(privateDirSuffix);
      }
    }
  }

  private static void setDataDirectorySuffix(String suffix) {
    String privateDirSuffix = "";
    if (!TextUtils.isEmpty(suffix)) {
      privateDirSuffix = suffix;
      // Only the part after the last colon is kept: "com.app:remote" becomes "remote", while
      // "com.app:" becomes empty and falls through to the pid below. A suffix with no colon is
      // used as is.
      int colonIdx = suffix.lastIndexOf(':');
      if (colonIdx >= 0) {
        privateDirSuffix = suffix.substring(colonIdx + 1);
      }
    }

    try {
      if (TextUtils.isEmpty(privateDirSuffix)) {
        // Null, empty or colon-ended input ends up as the numeric process id, for example "12345".
        privateDirSuffix = String.valueOf(Process.myPid());
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        MLog.i(TAG, String.format("setDataDirectorySuffixNonMainProcess: %s", privateDirSuffix));
        // Both calls get the same suffix; if the first throws, the second is skipped and only the
        // log records it.
        android.webkit.WebView.setDataDirectorySuffix(privateDirSuffix);
        meco.webkit.WebView.setDataDirectorySuffix(privateDirSuffix);
      }
    } catch (Throwable e) {
      MLog.e(TAG, "setDataDirectorySuffixNonMainProcess exception", e);
    }
  }

  private static void tryLockOrRecreateData(Context context) {
    try {
      // Mode 0 is private, and getDir creates the named directory when absent. One try covers both
      // files, so a throw on the first skips the second.
      String sysPath = context.getDir("webview", 0).getAbsolutePath();
      tryLockOrRecreateFile(new File(sysPath, "webview_data.lock"));
      MLog.i(TAG, "tryLockOrRecreateData, sys executed");

      String mecoPath = context.getDir("meco_webview_meco", 0).getAbsolutePath();
      tryLockOrRecreateFile(new File(mecoPath, "webview_data.lock"));
      MLog.i(TAG, "tryLockOrRecreateData, meco executed");
    } catch (Throwable throwable) {
      MLog.e(TAG, "tryLockOrRecreateData, caught: ", throwable);
    }
  }

  /**
   * A lock file that does not exist is left missing: nothing is created and nothing is logged.
   */
  private static void tryLockOrRecreateFile(File file) {
    boolean executed = false;

    if (file.exists()) {
      RandomAccessFile randomAccessFile = null;
      try {
        randomAccessFile = new RandomAccessFile(file, "rw");
        FileChannel channel = randomAccessFile.getChannel();
        // tryLock returns null when the lock is held elsewhere. Only then is the lock file deleted
        // (isFileValid answers whether that worked) and executed set.
        FileLock lock = channel.tryLock();
        boolean validFile = false;
        if (lock != null) {
          // The lock was free, so it is released at once; validFile stays false and the file is
          // kept as it is.
          lock.close();
        } else {
          validFile = isFileValid(file);
          executed = true;
        }
        // Recreates the file only when the delete just above succeeded; a failed delete leaves
        // things as they are.
        createFileIfNeeded(file, validFile);
      } catch (Exception e) {
        MLog.e(TAG, "tryLockOrRecreateFile", e);
        boolean validFile = false;
        if (file.exists()) {
          validFile = isFileValid(file);
        }
        executed = true;
        createFileIfNeeded(file, validFile);
      } finally {
        // Runs after createFileIfNeeded, so the handle closed here was opened on the file as it
        // was before any delete.
        if (randomAccessFile != null) {
          try {
            randomAccessFile.close();
          } catch (Throwable throwable) {
            MLog.e(TAG, "tryLockOrRecreateFile, randomAccessFile.close", throwable);
          }
        }
      }

      MLog.i(TAG, "tryLockOrRecreateFile, executed: %b", executed);
    }
  }

  /**
   * Deletes the file and returns whether FileUtils.deleteFile reported success; null or missing
   * input returns false without touching anything.
   */
  private static boolean isFileValid(File file) {
    if (file != null && file.exists()) {
      return FileUtils.deleteFile(file);
    }

    return false;
  }

  /**
   * Creates an empty file only when asked and when none exists; an exception is logged, and
   * createNewFile returning false is only logged.
   */
  private static void createFileIfNeeded(File file, boolean createFile) {
    try {
      if (createFile && !file.exists()) {
        boolean res = file.createNewFile();
        MLog.i(TAG, "createFile, res: %b", res);
      }
    } catch (Exception e) {
      MLog.e(TAG, "createFile", e);
    }
  }
}
