/*
 * Reports whether an A/B key is present by checking for a marker file in basic_support/pureAbTest
 * under the app's files directory, with the file named by the key's hash code. The static block
 * prepares that directory once, when the class loads.
 */
package com.valdanor.pinduoduo.abtest.pure;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class PureAbTest {
  private static final File abTestDir =
      new File(
              new File(PddActivityThread.getApplication().getFilesDir(), "basic_support"),
              "pureAbTest");

  static {
    try {
      // A plain file at this path would make mkdirs fail, so it is deleted first; any failure here
      // is only logged.
      if (abTestDir.isFile()) {
        SensitiveApiGuard.deleteFile(abTestDir);
      }
      if (!abTestDir.exists()) {
        abTestDir.mkdirs();
      }
    } catch (Throwable ex) {
      Logger.e("PinRC.AbTestPure", "pureAbTest dir create failed", ex);
    }
  }

  public static boolean hasKey(String key) {
    if (TextUtils.isEmpty(key)) {
      Logger.e("PinRC.AbTestPure", "key is empty");
      return false;
    }
    File file = new File(abTestDir, String.valueOf(NullSafeOps.safeStringHashCode(key)));
    return file.isFile();
  }

  public static Set<String> createKeySet() {
    return new HashSet<>();
  }
}
