/*
 * Collects device facts for performance reporting: a root check, storage and RAM sizes, the app's
 * CPU share, core count, top CPU frequency, the Android ID and a benchmark score. Most facts come
 * from Android services or from files under /proc and /sys. Several results are kept in static
 * fields after the first successful read. The benchmark score reuses getCpuCoreCount,
 * getMaxCpuFreq and getTotalMemory, so calling it also fills those caches.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class DeviceUtil2 {
  private static final FileFilter CPU_FILTER;
  /**
   * Bytes of RAM from ActivityManager; 0 means not read yet, so getTotalMemory tries again on each
   * call until a value is stored.
   */
  private static long totalMemory;
  /**
   * Filled only as a side effect of getTotalMemory, together with memoryClass.
   */
  private static long lowMemoryThreshold;
  private static int memoryClass;
  private static String androidId;
  /**
   * 0 means not computed, -1 means the score could not be computed, and any other value is a
   * cached score.
   */
  private static int benchmarkLevel;
  /**
   * Top frequency in kHz across all cores, written by initCpuFreq; it stays 0 if no core file
   * could be read.
   */
  private static long maxCpuFreq;
  /**
   * Null means not checked yet; the boxed type lets isRooted tell that case apart from a cached
   * false.
   */
  private static Boolean rooted;

  static {
    // Matches names like "cpu0", "cpu9" or "cpu10"; entries such as "cpufreq" or "cpuidle" are
    // not counted.
    CPU_FILTER =
        new FileFilter() {
          @Override
          public boolean accept(File pathname) {
            return Pattern.matches("cpu[0-9]+", pathname.getName());
          }
        };
    totalMemory = 0;
    lowMemoryThreshold = 0;
    memoryClass = 0;
    benchmarkLevel = 0;
    maxCpuFreq = 0;
    rooted = null;
  }

  public static boolean isRooted() {
    if (rooted == null) {
      // The three checks are joined with ||, so the su-command process starts only when the build
      // tags and the file checks both find nothing.
      rooted = isTestKeysBuild() || hasSuFile() || canFindSuCommand();
    }

    return UnboxGuard.unboxBoolean(rooted);
  }

  /** Checks whether the build is signed with test keys. */
  public static boolean isTestKeysBuild() {
    String tags = Build.TAGS;
    return tags != null && tags.contains("test-keys");
  }

  public static boolean hasSuFile() {
    // Stops at the first path that exists, so a hit on the first path skips the rest.
    String[] paths = {
      "/system/app/Superuser.apk",
      "/sbin/su",
      "/system/bin/su",
      "/system/xbin/su",
      "/data/local/xbin/su",
      "/data/local/bin/su",
      "/system/sd/xbin/su",
      "/system/bin/failsafe/su",
      "/data/local/su",
      "/su/bin/su"
    };

    for (String path : paths) {
      if (NullSafeOps.safeFileExists(new File(path))) {
        return true;
      }
    }

    return false;
  }

  public static long getAvailableDataSize() {
    long memSize = 0;
    try {
      File path = Environment.getDataDirectory();
      android.os.StatFs stat = new android.os.StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long availableBlocks = stat.getAvailableBlocks();
      // Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
      // 4,096,000; any failure returns 0.
      memSize = availableBlocks * blockSize;
    } catch (Throwable ignored) {
    }

    return memSize;
  }

  public static long getAvailableMemory(Context context) {
    long availMem = 0L;
    // Below Jelly Bean no memory query is made, and the method returns 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      ActivityManager activityManager =
          (ActivityManager) NullSafeOps.safeGetSystemService(context, Context.ACTIVITY_SERVICE);
      activityManager.getMemoryInfo(mi);
      availMem = mi.availMem;
    }
    return availMem;
  }

  public static long getTotalMemory(Context context) {
    // A cached nonzero total returns at once; below Jelly Bean the total stays 0, so each call
    // runs the check again.
    if (0L != totalMemory) {
      return totalMemory;
    }
    long startTime = System.currentTimeMillis();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      ActivityManager activityManager =
          (ActivityManager) NullSafeOps.safeGetSystemService(context, Context.ACTIVITY_SERVICE);
      activityManager.getMemoryInfo(mi);
      totalMemory = mi.totalMem;
      lowMemoryThreshold = mi.threshold;
      long maxMem = Runtime.getRuntime().maxMemory();
      // When the VM reports no heap limit (Long.MAX_VALUE), the ActivityManager memory class is
      // used instead; otherwise the limit is converted to MB, e.g. 268435456 bytes give 256.
      if (maxMem == Long.MAX_VALUE) {
        memoryClass = activityManager.getMemoryClass();
      } else {
        memoryClass = (int) (maxMem / (1024 * 1024));
      }
      Log2.debug(
          "Papm.DeviceUtil",
          "getTotalMemory cost:"
              + (System.currentTimeMillis() - startTime)
              + ", total_mem:"
              + totalMemory
              + ", LowMemoryThresold:"
              + lowMemoryThreshold
              + ", Memory Class:"
              + memoryClass);
    }
    return totalMemory;
  }

  public static double getAppCpuRate() {
    long appJiffies = 0L;
    long totalJiffies = 0L;
    long startTime = System.currentTimeMillis();
    /* get system statics first */
    {
      RandomAccessFile reader = null;
      try {
        reader = new RandomAccessFile("/proc/stat", "r");
        String load = reader.readLine();
        // The kernel writes the first line as "cpu" followed by two spaces, so the split leaves an
        // empty token at index 1 and indices 2 to 8 hold the first seven time counters.
        String[] toks = load.split(" ");
        totalJiffies =
            SafeLongParser.parseLong(toks[2])
                + SafeLongParser.parseLong(toks[3])
                + SafeLongParser.parseLong(toks[4])
                + SafeLongParser.parseLong(toks[5])
                + SafeLongParser.parseLong(toks[6])
                + SafeLongParser.parseLong(toks[7])
                + SafeLongParser.parseLong(toks[8]);
      } catch (Exception e) {
        Log2.debug("Papm.DeviceUtil", "RandomAccessFile(Process Stat) reader fail, error: " + e.toString());
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (Exception ex) {
            Log2.debug("Papm.DeviceUtil", "close process reader " + ex.toString());
          }
        }
      }
    }
    /* app status*/
    {
      RandomAccessFile reader = null;
      try {
        reader = new RandomAccessFile("/proc/" + android.os.Process.myPid() + "/stat", "r");
        String cpuLoad = reader.readLine();
        String[] toks = cpuLoad.split(" ");
        // Zero-based tokens 13 and 14 are the process's user and system clock ticks; the split
        // counts on the process name having no spaces.
        appJiffies =
            SafeLongParser.parseLong(toks[13]) + SafeLongParser.parseLong(toks[14]);
      } catch (Exception e) {
        Log2.debug("Papm.DeviceUtil", "RandomAccessFile(App Stat) reader fail, error: " + e.toString());
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (Exception ex) {
            Log2.debug("Papm.DeviceUtil", "close app reader " + ex.toString());
          }
        }
      }
    }
    /* compute the app cpu usage */
    double rate = 0.00;
    if (0L != totalJiffies) {
      // The result is a percentage of cumulative ticks, e.g. 500 app ticks over 100000 total ticks
      // give 0.5; if the system read failed, totalJiffies stays 0 and the rate is 0.
      rate = ((double) appJiffies / (double) totalJiffies) * 100.00f;
    }
    long cost = System.currentTimeMillis() - startTime;
    Log2.debug("Papm.DeviceUtil", "getAppCpuRate cost:" + cost + ",rate:" + rate);

    return rate;
  }

  public static long getTotalDataSize() {
    StatFs sf = new StatFs(NullSafeOps.safeGetPath(Environment.getDataDirectory()));
    long blockSize = sf.getBlockSize();
    long blockCount = sf.getBlockCount();
    // Total size is block count times block size; unlike getAvailableDataSize, errors from StatFs
    // are not caught here.
    return blockCount * blockSize; 
  }

  public static String getDeviceIdOrRandom(Context context) {
    String deviceId = getAndroidId(context);
    // When no ID is found, each call returns a new 32-character hex UUID, because the random value
    // is not cached.
    return TextUtils.isEmpty(deviceId) ? UUID.randomUUID().toString().replaceAll("-", "") : deviceId;
  }

  public static String getAndroidId(Context context) {
    String deviceId = DeviceUtil2.androidId;
    if (!TextUtils.isEmpty(deviceId)) {
      return deviceId;
    } else {
      try {
        // The first non-empty result is cached in androidId; exceptions are swallowed so that the
        // second attempt below still runs.
        deviceId = SensitiveApiGuard.getSecureSetting(context.getContentResolver(), "android_id");
      } catch (Exception ignored) {
      }

      if (!TextUtils.isEmpty(deviceId)) {
        DeviceUtil2.androidId = deviceId;
        return deviceId;
      }

      try {
        deviceId = SensitiveApiGuard.getSecureSetting(context.getContentResolver(), "android_id");
      } catch (Exception ignored) {
      }
      if (!TextUtils.isEmpty(deviceId)) {
        DeviceUtil2.androidId = deviceId;
        return deviceId;
      }

      // Empty results are not cached, so the next call queries the setting again.
      return "";
    }
  }
  public static long getMaxCpuFreq() {
    if (maxCpuFreq == 0) {
      initCpuFreq();
    }
    return maxCpuFreq;
  }
  /**
   * Returns a score from core count, frequency and RAM, or -1 on old platforms, on any zero input
   * or on any error; the result is cached after the first call.
   */
  public static int getDeviceBenchmarkLevel(Context context) {
    if (benchmarkLevel != 0) {
      return benchmarkLevel;
    }

    try {
      // for Android 4.2 and lower version
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        benchmarkLevel = -1;
        return benchmarkLevel;
      }

      int coreNum = getCpuCoreCount();
      if (coreNum <= 0) {
        benchmarkLevel = -1;
        return benchmarkLevel;
      }

      // Converts kHz to units of 100 MHz, e.g. 2,000,000 kHz gives 20.
      int freq = (int) (getMaxCpuFreq() / (100 * 1000));
      if (freq <= 0) {
        benchmarkLevel = -1;
        return benchmarkLevel;
      }

      // Converts bytes to MB; below, memSize/1024 is whole GB with integer truncation.
      int memSize = (int) (getTotalMemory(context) / (1024 * 1024));
      if (memSize <= 0) {
        benchmarkLevel = -1;
        return benchmarkLevel;
      }

      // weighted score from core count, max cpu frequency and RAM size
      int deviceLevelScore = (coreNum * 200 + freq * freq * 10 + (memSize / 1024) * (memSize / 1024) * 100) / 400;
      if (deviceLevelScore <= 100) {

        benchmarkLevel = deviceLevelScore;
      } else {

        benchmarkLevel = deviceLevelScore;
      }

      Log2.info("Papm.DeviceUtil", "getDeviceBenchmarkLevel coreNum:" + coreNum
          + " cpuFreq:" + freq
          + " ramSize:" + memSize
          + " score:" + benchmarkLevel);
    } catch (Throwable e) {
      Log2.warnWithCause("Papm.DeviceUtil", "getDeviceBenchmarkLevel error", e);
      benchmarkLevel = -1;
    }
    return benchmarkLevel;
  }

  private static boolean canFindSuCommand() {
    Process process = null;
    try {
      String[] command = new String[]{"/system/xbin/which", "su"};
      // The command runs through the configured runner; any output line counts as su being found,
      // and any failure counts as not found.
      process = PapmContext.getInstance().getConfig()
          .runCommand(command, DeviceUtil2.class.getName());
      BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
      return in.readLine() != null;
    } catch (Throwable e) {
      return false;
    } finally {
      if (process != null) {
        // The process is destroyed whether or not a line was read, so it does not keep running
        // after the check.
        process.destroy();
      }

    }
  }

  private static int readCoreCountRange(String path) {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(path);
      BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
      String result = reader.readLine();
      reader.close();

      // Accepts only a plain range starting at 0, e.g. "0-7" becomes 7 + 1 = 8 cores; a list such
      // as "0-3,5" or a single "0" gives 0, and the caller then tries the next source.
      if (result != null && result.matches("0-[\\d]+$")) {
        int cores = SafeIntParser.parseInt(SafeOperations.safeSubstring(result, 2)) + 1;
        return cores;
      }

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return 0;
  }
  private static int countCpuFiles(String path) {
    File fPath = new File(path);
    File[] files = fPath.listFiles(CPU_FILTER);
    // listFiles returns null when the path is not a readable directory; that case counts as 0
    // CPUs.
    return files == null ? 0 : files.length;
  }

  /**
   * Tries the possible range, then the present range, then counts cpuN entries; when every source
   * gives 0 or an exception occurs, it reports 1 core.
   */
  private static int getCpuCoreCount() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
      return 1;
    } else {
      int cpuCores = 0;
      try {
        // If the output of the possible file and the present file can be read, use
        // it directly.
        cpuCores = readCoreCountRange("/sys/devices/system/cpu/possible");
        if (cpuCores == 0) {
          cpuCores = readCoreCountRange("/sys/devices/system/cpu/present");
        }
        if (cpuCores == 0) {
          cpuCores = countCpuFiles("/sys/devices/system/cpu/");
        }
      } catch (Exception e) {
        cpuCores = 0;
      }

      return cpuCores != 0 ? cpuCores : 1;
    }
  }

  private static void initCpuFreq() {
    int coreNum = getCpuCoreCount();
    // Each core is read on its own, so a core whose file is missing (for example, an offline core)
    // is logged and skipped while the other cores are still read.
    for (int cpuIndex = 0; cpuIndex < coreNum; ++cpuIndex) {
      BufferedReader br = null;
      FileReader fr = null;

      try {
        // catch cpufreq for each core
        fr = new FileReader("/sys/devices/system/cpu/cpu" + cpuIndex + "/cpufreq/cpuinfo_max_freq");
        br = new BufferedReader(fr, 1024);
        String text = br.readLine();

        long freq = 0L;

        if (text != null) {
          freq = SafeLongParser.parseLong(text);
        }

        // maxCpuFreq only increases, so after the loop it holds the highest value across cores; an
        // unreadable or empty file gives 0 and has no effect.
        if (maxCpuFreq < freq) {
          maxCpuFreq = freq;
        }
        Log2.info("Papm.DeviceUtil", String.format(Locale.getDefault(), "initCpuFreq  [%d, %d Khz]", cpuIndex, freq));
      } catch (Throwable e) {
        Log2.warnWithCause("Papm.DeviceUtil", "initCpuFreq error", e);
      } finally {
        try {
          if (br != null) {
            br.close();
          }
          if (fr != null) {
            fr.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
