/*
 * Decides whether the app runs on an emulator and caches the answer. isEmulator calls
 * checkEmulator, which reads a series of system properties through getSystemProperty. A property
 * that matches a known emulator value returns true at once, while a missing property or a missing
 * hardware feature adds points; more than three points also means emulator. A cgroup listing is
 * read by running a shell command through execCommand. The instance is a lazy-holder singleton and
 * isEmulator is synchronized, so the cache is filled by the first call that completes.
 */
package com.valdanor.pinduoduo.basekit.device;

import android.content.Context;
import android.os.Build;
import android.os.PddSystemProperties;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.common.CommonFlags;
import com.valdanor.pinduoduo.exec.CommandExecutor;
import com.valdanor.pinduoduo.secure_interface.SecureCommands;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EmulatorDetector {
  /**
   * Null until the first isEmulator call completes; after that it holds that call's answer, which
   * is false when the checks threw.
   */
  private Boolean cachedResult;

  private EmulatorDetector() {
  }

  public static EmulatorDetector getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private boolean checkEmulator(Context context) {
    // A null context yields false, and isEmulator caches that false for every later call, even
    // calls that pass a context.
    if (context == null) {
      Logger.i("EmulatorCheckHelper", "context is null");
      return false;
    }

    // Counts suspicious signs. A check at level 0 (property missing or empty) adds points, level 1
    // returns true immediately, and level 2 adds nothing.
    int countGood = 0;

    CheckResult checkResult = checkHardware();
    switch (checkResult.level) {
      case 0:
        countGood++;
        break;

      case 1:
        return true;
      default:
        break;
    }

    checkResult = checkBuildFlavor();
    switch (checkResult.level) {
      case 0:
        countGood++;
        break;

      case 1:
        return true;
      default:
        break;
    }

    checkResult = checkModel();
    switch (checkResult.level) {
      case 0:
        countGood++;
        break;

      case 1:
        return true;
      default:
        break;
    }


    checkResult = checkManufacturer();
    switch (checkResult.level) {
      case 0:
        countGood++;
        break;

      case 1:
        return true;
      default:
        break;
    }


    checkResult = checkBoard();
    switch (checkResult.level) {
      case 0:
        countGood++;
        break;

      case 1:
        return true;
      default:
        break;
    }

    checkResult = checkPlatform();
    switch (checkResult.level) {
      case 0:
        countGood++;
        break;

      case 1:
        return true;
      default:
        break;
    }

    checkResult = checkBaseband();
    switch (checkResult.level) {
      case 0:
        // A missing baseband counts double, so together with any two other signs it passes the
        // threshold.
        countGood += 2;
        break;

      case 1:
        return true;
      default:
        break;
    }

    // Each hardware feature the device lacks adds one point.
    if (!hasFlash(context)) {
      countGood++;
    }

    if (!hasCamera(context)) {
      countGood++;
    }

    if (!hasBluetooth(context)) {
      countGood++;
    }

    checkResult = checkCgroup();
    switch (checkResult.level) {
      case 0:
        countGood += 1;
        break;

      default:
        break;
    }

    // Needs at least four points. Example: no baseband (2), no flash (1) and no bluetooth (1) give
    // 4, so the result is true; normal properties with all three features present give 0, so the
    // result is false.
    return countGood > 3;
  }

  private String getSystemProperty(String propName) {
    String value = PddSystemProperties.get(propName);
    // Empty values become null, so the checks treat an empty property the same as a missing one,
    // at level 0.
    return TextUtils.isEmpty(value) ? null : value;
  }

  private CheckResult checkHardware() {
    String output = getSystemProperty("ro.hardware");
    int level = 2;
    if (output == null) {
      level = 0;
    } else {
      // Hardware must equal one of these names exactly after lowercasing, while the other checks
      // match substrings.
      switch (output.toLowerCase()) {
        case "nox":
        case "cancro":
        case "intel":
        case "vbox":
        case "vbox86":
        case "ttvm":
        case "android_x86":
          level = 1;
          break;
        default:
          break;
      }
    }
    return new CheckResult(level, output);
  }

  private CheckResult checkBuildFlavor() {
    String output = getSystemProperty("ro.build.flavor");
    int level = 2;
    if (output == null) {
      level = 0;
    } else {
      String lOutput = output.toLowerCase();
      if (lOutput.contains("vbox") || lOutput.contains("sdk_gphone")) {
        level = 1;
      }
    }

    return new CheckResult(level, output);
  }

  private CheckResult checkModel() {
    String output = getSystemProperty("ro.product.model");
    int level = 2;
    if (output == null) {
      level = 0;
    } else {
      String lOutput = output.toLowerCase();

      if (lOutput.contains("google_sdk") || lOutput.contains("emulator")
              || lOutput.contains("android sdk built for x86")) {
        level = 1;
      }
    }

    return new CheckResult(level, output);
  }

  private CheckResult checkManufacturer() {
    String output = getSystemProperty("ro.product.manufacturer");
    int level = 2;
    if (output == null) {
      level = 0;
    } else {
      String lOutput = output.toLowerCase();

      if (lOutput.contains("genymotion") || lOutput.contains("netease")) {
        level = 1;
      }
    }

    return new CheckResult(level, output);
  }

  private CheckResult checkBoard() {
    String output = getSystemProperty("ro.product.board");
    int level = 2;
    if (output == null) {
      level = 0;
    } else {
      String lOutput = output.toLowerCase();

      if (lOutput.contains("android") || lOutput.contains("goldfish")) {
        level = 1;
      }
    }

    return new CheckResult(level, output);
  }

  private CheckResult checkPlatform() {
    String output = getSystemProperty("ro.board.platform");
    int level = 2;
    if (output == null) {
      level = 0;
    } else {
      String lOutput = output.toLowerCase();

      if (lOutput.contains("android")) {
        level = 1;
      }
    }

    return new CheckResult(level, output);
  }

  private CheckResult checkBaseband() {
    String output = getSystemProperty("gsm.version.baseband");
    int level = 2;
    if (output == null) {
      level = 0;
    } else {
      String lOutput = output;

      // Matched case-sensitively, because this value is not lowercased as the other properties
      // are.
      if (lOutput.contains("1.0.0.0")) {
        level = 1;
      }
    }

    return new CheckResult(level, output);
  }

  private boolean hasCamera(Context context) {
    boolean flag = false;
    // Below API 17 a camera is assumed present, so this check never adds a point on those
    // versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      flag = context.getPackageManager().hasSystemFeature("android.hardware.camera.any");
    } else {
      flag = true;
    }

    return flag;
  }

  private boolean hasFlash(Context context) {
    return context.getPackageManager().hasSystemFeature("android.hardware.camera.flash");
  }

  private boolean hasBluetooth(Context context) {
    return context.getPackageManager().hasSystemFeature("android.hardware.bluetooth");
  }

  private CheckResult checkCgroup() {
    // Uses the command SecureCommands supplies when CommonFlags.isSecureEnabled() is true;
    // otherwise it reads /proc/self/cgroup directly.
    String cmd = CommonFlags.isSecureEnabled()? SecureCommands.getInstance().getCommand(20): "cat " +
            "/proc/self/cgroup";
    String output = execCommand(cmd);

    int level = 2;

    // The command output is kept as the result's detail, with level 2.
    return new CheckResult(level, output);
  }

  private String execCommand(String cmd) {
    StringBuilder sb = new StringBuilder();

    InputStream stdout = null;
    BufferedReader reader = null;
    Process p = null;

    try {
      // Standard output is read line by line into sb, each line followed by a newline. On any
      // failure the error is logged and whatever text was read so far is returned.
      p = CommandExecutor.execCommand(cmd, "EmulatorCheckHelper");
      stdout = p.getInputStream();

      reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

      String line;
      while ((line = reader.readLine()) != null) {
        sb.append(line).append("\n");
      }

    } catch (Throwable t) {
      closeQuietly(stdout);
      closeQuietly(reader);
      Logger.e("EmulatorCheckHelper#exec_cmd", t);
    } finally {
      closeQuietly(stdout);
      closeQuietly(reader);
      // The process is destroyed once its output has been collected or reading has failed.
      if (p != null) {
        p.destroy();
      }
    }
    return sb.toString();
  }

  /**
   * Swallows every Throwable, including the NullPointerException a null argument causes, so it can
   * be called on streams that were never opened.
   */
  private static void closeQuietly(Closeable closeable) {
    try {
      closeable.close();
    } catch (Throwable t) {
    }
  }

  /**
   * Runs the checks on the first call and returns the cached value afterwards; any Throwable
   * during the checks is logged and cached as false.
   */
  public synchronized boolean isEmulator(Context context) {
    if (cachedResult == null) {
      try {
        cachedResult = checkEmulator(context);
      } catch (Throwable t) {
        Logger.e("EmulatorCheckHelper", t);
        cachedResult = false;
      }
    }

    return UnboxGuard.unboxBoolean(cachedResult);
  }

  /**
   * Pairs a check level with the raw property value or command output it was derived from.
   */
  static class CheckResult {
    /**
     * 0:unknown,1:emulator,2:not emulator
     */
    public int level;
    public String detail;

    public CheckResult(int level, String detail) {
      this.level = level;
      this.detail = detail;
    }
  }

  /**
   * The JVM creates INSTANCE on the first getInstance call, and class initialization makes that
   * creation thread-safe.
   */
  private static class InstanceHolder {
    private static final EmulatorDetector INSTANCE = new EmulatorDetector();
  }
}
