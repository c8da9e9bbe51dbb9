/*
 * Checks that file paths used by a business lie under the app's LIVE-scope storage, and escalates
 * any other path by throwing or by reporting it to the tracker. The check runs only when a context
 * was given and monitoring was enabled at construction; otherwise every path passes.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.content.Context;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TrackerToolShell;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.storage.StorageScope;

import java.io.File;

public class FilePathMonitor {
  private String businessId;
  private final boolean monitorEnabled;
  private Context context;

  public FilePathMonitor(Context context, boolean enabled) {
    monitorEnabled = enabled;
    Logger.e("FilePathMonitor", "enableFilePathMonitor = " + enabled);
    this.context = context;
  }

  /**
   * Throws when FeatureSwitchShell reports support, so isPathValid can end with this exception
   * instead of returning false; otherwise the error is only reported. businessId is null in the
   * message if setBusinessId was never called.
   */
  private void reportError(RuntimeException runtimeException) {
    Logger.e("FilePathMonitor", runtimeException.getMessage());
    if (FeatureSwitchShell.getInstance().isSupported()) {
      throw runtimeException;
    } else {
      TrackerToolShell.getInstance().reportThrowable(runtimeException);
    }
  }

  public boolean isPathValid(String filePath) {
    if (context != null && monitorEnabled) {
      // Compares against the parents of the files and cache directories with a plain string prefix
      // match, so any path under either parent passes.
      File userDir = Storage.getFilesDir(context, StorageScope.LIVE).getParentFile();
      if (userDir != null && filePath.startsWith(userDir.getAbsolutePath())) {
        return true;
      } else {
        File cacheDir = Storage.getCacheDir(context, StorageScope.LIVE).getParentFile();
        if (cacheDir != null && filePath.startsWith(cacheDir.getAbsolutePath())) {
          return true;
        } else {
          reportError(new RuntimeException("filePathInvalid businessId:" + businessId));
          return false;
        }
      }
    } else {
      return true;
    }
  }

  public void setBusinessId(String businessId) {
    this.businessId = businessId;
  }
}
