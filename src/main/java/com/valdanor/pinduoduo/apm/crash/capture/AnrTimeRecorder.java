/*
 * Keeps short persistent histories of crash and ANR times, each paired with a start-component
 * name, plus a page-info snapshot, all in shared preferences. recordCrash and recordAnr load both
 * histories through loadPrevious on first use, trim and append under the deque's own lock, then
 * commit the whole list as JSON. A FileObserver on the ANR trace folder feeds recordAnr.
 * updatePageInfo merges config page info, pid and a foreground flag into a shared map and commits
 * it. getPageInfo returns that map in the main process, or in listed helper processes the copy
 * stored in the preferences named "main", provided its pid matches the running main process.
 */
package com.valdanor.pinduoduo.apm.crash.capture;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.FileObserver;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.crash.data.CrashOrAnrSimpleInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnrTimeRecorder {
  /**
   * Guards the page-info preference write and the one-time load in initPageInfo.
   */
  private static final Object pageInfoLock = new Object();
  /**
   * Merged into across calls; entries are only added or overwritten, never removed. Its own
   * monitor guards each merge.
   */
  private static Map<String, String> pageInfoMap = new HashMap<>();
  /**
   * Null until loadPrevious runs, oldest entry first; after that the deque is also the lock that
   * recordCrash holds.
   */
  private static Deque<CrashOrAnrSimpleInfo> crashRecords;

  private static Deque<CrashOrAnrSimpleInfo> anrRecords;

  /**
   * Stored empty strings are read by loadPrevious as "no history"; apply() writes asynchronously.
   */
  static void clearPrevious() {
    PapmContext.getInstance()
        .getSharedPrefs()
        .edit()
        .putString("previousCrashInfo", "")
        .putString("previousAnrInfo", "")
        .apply();
  }

  /**
   * Fills both deques at once, so the first recordCrash or recordAnr loads both histories; an
   * unparseable stored string yields whatever parseRecords managed to read.
   */
  public static void loadPrevious() {
    String jsonCrash = NullSafeOps.safeGetSharedString(PapmContext.getInstance().getSharedPrefs(), "previousCrashInfo", "");
    if (TextUtils.isEmpty(jsonCrash)) {
      crashRecords = new LinkedList<>();
    } else {
      crashRecords = new LinkedList<>(parseRecords(jsonCrash));
    }

    String jsonAnr = NullSafeOps.safeGetSharedString(PapmContext.getInstance().getSharedPrefs(), "previousAnrInfo", "");
    if (TextUtils.isEmpty(jsonAnr)) {
      anrRecords = new LinkedList<>();
    } else {
      anrRecords = new LinkedList<>(parseRecords(jsonAnr));
    }
  }

  /**
   * Loads the stored list lazily on first use, under the class lock so it is loaded only once.
   */
  public static void recordCrash(long time, boolean isOom) {
    synchronized (AnrTimeRecorder.class) {
      if (crashRecords == null) {
        loadPrevious();
      }
    }
    synchronized (crashRecords) {
      // Trimming happens before the add, so the list peaks at 11: with 11 entries one is removed
      // and one added, leaving 11 again.
      if (crashRecords.size() > 10) {
        crashRecords.removeFirst();
      }
      // OOM crashes store an empty start component instead of querying the config.
      String startProcessName = isOom
          ? ""
          : PapmContext.getInstance().getConfig().getProcessStartComp();
      if (startProcessName == null) {
        startProcessName = "";
      }
      crashRecords.add(
          new CrashOrAnrSimpleInfo(
              time, startProcessName));
      // The JSON is built and written inside the lock, so no concurrent add can race with it.
      // commit() is used rather than apply() so the write finishes before the crashing process goes
      // on to die.
      String crashInfo = JsonFormatUtils.toJson(crashRecords);
      PapmContext.getInstance()
          .getSharedPrefs()
          .edit()
          .putString("previousCrashInfo", crashInfo)
          .commit();
    }
  }

  private static FileObserver anrDirObserver;

  /**
   * Watches the system's ANR trace folder: each trace written there records an ANR time. Where
   * the folder cannot be watched nothing is recorded this way.
   */
  static synchronized void startAnrWatch() {
    // The method is synchronized and returns here once a watcher exists, so at most one observer
    // is created; the static field also keeps it reachable so its events keep arriving.
    if (anrDirObserver != null) {
      return;
    }
    try {
      anrDirObserver = new FileObserver("/data/anr/", FileObserver.CLOSE_WRITE) {
        @Override
        public void onEvent(int event, String path) {
          // Only CLOSE_WRITE events whose file name contains "trace" count; the recorded time is
          // when the event arrives, not anything read from the file.
          if (path != null && path.contains("trace")) {
            recordAnr(System.currentTimeMillis());
          }
        }
      };
      anrDirObserver.startWatching();
    } catch (Throwable t) {
      Log2.warnWithCause("Papm.Crash.PluginHelper", "startAnrWatch fail", t);
    }
  }

  /**
   * Same steps as recordCrash, except that the start component is always looked up.
   */
  public static void recordAnr(long time) {
    synchronized (AnrTimeRecorder.class) {
      if (anrRecords == null) {
        loadPrevious();
      }
    }
    synchronized (anrRecords) {
      if (anrRecords.size() > 10) {
        anrRecords.removeFirst();
      }
      String startProcessName =
          PapmContext.getInstance().getConfig().getProcessStartComp();
      if (startProcessName == null) {
        startProcessName = "";
      }
      AnrTimeRecorder.anrRecords.add(
          new CrashOrAnrSimpleInfo(
              time, startProcessName));
      // Serialised inside the lock and written with commit() so the record is on disk before the
      // process goes down.
      String anrInfo = JsonFormatUtils.toJson(anrRecords);
      PapmContext.getInstance()
          .getSharedPrefs()
          .edit()
          .putString("previousAnrInfo", anrInfo)
          .commit();
    }
  }

  /**
   * Shared key: written by updatePageInfo, read once by initPageInfo, and read from the "main"
   * preferences by helper processes through getPageInfoKey.
   */
  private static final String PAGE_INFO_KEY = "lastPageInfo_583";

  /**
   * Set before the stored value is read, so an empty or unparseable value is not retried.
   */
  private static volatile boolean initialized;

  /**
   * Holds the snapshot as stored when initPageInfo first ran; updatePageInfo commits new values
   * but never refreshes this field.
   */
  private static Map<String, String> pageInfoCache;

  public static void updatePageInfo() {
    // Runs first so the cache captures the value stored before this call overwrites it; moving it
    // after the commit would make the cache hold the current values.
    initPageInfo();
    try {
      Log2.debug("Papm.Crash.PluginHelper", "updatePageInfo start.");
      Map<String, String> infoMap =
          PapmContext.getInstance().getConfig().getPageInfoMap();
      // Lock order is pageInfoMap, then pageInfoLock; initPageInfo takes only pageInfoLock.
      synchronized (pageInfoMap) {
        if (infoMap != null && !infoMap.isEmpty()) {
          pageInfoMap.putAll(infoMap);
        }
        pageInfoMap.put("pid", String.valueOf(android.os.Process.myPid()));
        pageInfoMap.put(
            "foreground", PapmContext.getInstance().isInForeground() ? "1" : "0");

        synchronized (AnrTimeRecorder.getPageInfoLock()) {
          PapmContext.getInstance()
              .getSharedPrefs()
              .edit()
              .putString(AnrTimeRecorder.getPageInfoKey(), JsonFormatUtils.toJson(pageInfoMap))
              .commit();
        }
      }
      Log2.debug("Papm.Crash.PluginHelper", "updatePageInfo end.");
    } catch (Throwable t) {
      Log2.error("Papm.Crash.PluginHelper", "updatePageInfo fail", t);
    }
  }

  /**
   * Returns the snapshot loaded at first use only when its "pid" equals mainProcPid, for example
   * "1234" against "1234"; otherwise, or with no snapshot, it returns null.
   */
  public static Map<String, String> getCachedPageInfo(String mainProcPid) {
    initPageInfo();
    if (pageInfoCache == null) {
      return null;
    }
    if (NullSafeOps.safeStringEquals(mainProcPid, NullSafeOps.safeMapGet(pageInfoCache, "pid"))) {
      return pageInfoCache;
    }
    return null;
  }

  public static Map<String, String> getPageInfo() {
    // The main process returns the shared map itself, so later merges show through to the caller;
    // unlike updatePageInfo this path does not set "pid".
    if (PapmContext.getInstance().isMainProcess()) {
      Map<String, String> infoMap = PapmContext.getInstance().getConfig().getPageInfoMap();
      synchronized (pageInfoMap) {
        if (infoMap != null && !infoMap.isEmpty()) {
          pageInfoMap.putAll(infoMap);
        }
        NullSafeOps.safeMapPut(
            pageInfoMap,
            "foreground",
            PapmContext.getInstance().isInForeground() ? "1" : "0");
      }
      return pageInfoMap;
    } else if (isHelperProcess()) {
      // Without a running main process there is nothing to match against, so null is returned.
      ProcessInfo processInfo = findMainProcessInfo();
      if (processInfo == null) {
        Log2.debug("Papm.Crash.PluginHelper", "getPageInfo get null main process info");
        return null;
      }
      String pageInfo =
          NullSafeOps.safeGetSharedString(
              PapmContext.getInstance().getSharedPrefsByName("main"), getPageInfoKey(), "");
      Log2.debug("Papm.Crash.PluginHelper", "getPageInfo pageInfo : " + pageInfo);
      if (TextUtils.isEmpty(pageInfo)) {
        return null;
      } else {
        Map<String, String> pageInfoMap = null;
        try {
          pageInfoMap =
              JsonFormatUtils.json2HashMap(new JSONObject(pageInfo));
        } catch (JSONException e) {
          Log2.error("Papm.Crash.PluginHelper", "getPageInfo fail", e);
        }
        // A snapshot with no "pid", or one that failed to parse, falls through to the final null.
        if (pageInfoMap != null && pageInfoMap.containsKey("pid")) {
          // A pid mismatch means the snapshot was written by an earlier main process.
          if (!NullSafeOps.safeStringEquals(String.valueOf(processInfo.pid),
              NullSafeOps.safeMapGet(pageInfoMap, "pid"))) {
            return null;
          }
          // At importance 400 the snapshot is dropped when lastActivityTime is known and more than
          // 300000 ms of uptime have passed since it; for example, 400000 ms elapsed returns null.
          if (processInfo.importance == 400) {
            if (processInfo.lastActivityTime != -1
                && (SystemClock.uptimeMillis() - processInfo.lastActivityTime) > 1000 * 60 * 5) {
              return null;
            }
          }
          return pageInfoMap;
        }
      }
    }
    return null;
  }

  /**
   * Expects a non-null process name and matches it against fixed substrings and suffixes.
   */
  private static boolean isHelperProcess() {
    String processName = PapmContext.getInstance().getProcessName();
    return processName.contains("sandboxed_process")
        || processName.endsWith("titan")
        || processName.endsWith("support")
        || processName.endsWith("lifecycle");
  }

  /**
   * Copied from a RunningAppProcessInfo; -1 marks a value that was not obtained.
   */
  static class ProcessInfo {
    int pid = -1;

    int importance = -1;

    long lastActivityTime = -1;

    public ProcessInfo() {}

    public ProcessInfo(int pid, int importance, long lastActivityTime) {
      this.pid = pid;
      this.importance = importance;
      this.lastActivityTime = lastActivityTime;
    }
  }

  /**
   * Each non-empty line is split on the regex " \(BuildId: ". For "/x/libfoo.so (BuildId: "
   * followed by 40 hex digits and ".", the key is "libfoo.so" and the value is the last 32 of
   * those digits. Ids shorter than 32 characters skip the line, and a repeated short name
   * overwrites the earlier value.
   */
  public static Map<String, String> buildSoUuidMap(String buildId) {
    Log2.debug("Papm.Crash.PluginHelper", "buildId is: " + buildId);
    Map<String, String> soUuidMap = new HashMap<>();
    if (TextUtils.isEmpty(buildId)) {
      return soUuidMap;
    }
    String[] lines = NullSafeOps.safeStringSplit(buildId, "\n");
    for (String line : lines) {
      if (!TextUtils.isEmpty(line)) {
        String[] soItem = NullSafeOps.safeStringSplit(line, " \\(BuildId: ");
        if (soItem.length >= 2) {
          String name = soItem[0];
          int start = name.contains("/") ? NullSafeOps.safeStringLastIndexOf(name, "/") + 1 : 0;
          String shortName =
              SafeOperations.safeSubstringRange(name, start, NullSafeOps.safeStringLength(name));
          String exLine = soItem[1];
          // The id is the text before the first "." that follows the BuildId marker.
          String id =
              SafeOperations.safeSubstringRange(exLine, 0, exLine.indexOf("."));
          int idLen = NullSafeOps.safeStringLength(id);
          if (idLen < 32) {
            continue;
          } else {
            // With a 40-character id this starts at index 8 and keeps the final 32.
            id = SafeOperations.safeSubstring(id, idLen - 32);
            NullSafeOps.safeMapPut(soUuidMap, shortName, id);
          }
        }
      }
    }
    Log2.debug("Papm.Crash.PluginHelper", "soUuidMap : " + soUuidMap);
    return soUuidMap;
  }

  static void printFilesOfPapm() {
    // Runs only in the process whose name equals the package name, ignoring case.
    if (!NullSafeOps.safeStringEqualsIgnoreCase(PapmContext.getInstance().getApplication().getPackageName(), PapmContext.getInstance().getProcessName())) {
      return;
    }
    File pluginDir = null;
    // new File(null) throws NullPointerException; the catch leaves pluginDir null and the method
    // returns.
    try {
      pluginDir = new File(PapmContext.getInstance().getPapmDir());
    } catch (Throwable e) {
    }
    if (pluginDir == null) {
      return;
    }
    // Every listed path except those containing "placeholder" is logged with its length.
    List<String> files = FileUtils.listFilesRecursive(pluginDir, 5);
    if (files == null || files.isEmpty()) return;
    Log2.debug("Papm.Crash.PluginHelper", "printFilesOfPapm: \n");
    for (String f : files) {
      if (f.contains("placeholder")) continue;
      try {
        Log2.debug("Papm.Crash.PluginHelper", f + "\t" + new File(f).length());
      } catch (Throwable e) {
        Log2.error("Papm.Crash.PluginHelper", "printFilesOfPapm fail", e);
      }
    }
  }

  /**
   * Removes keys that differ from PAGE_INFO_KEY, so the current page-info snapshot survives this
   * call.
   */
  static void clearLastInfo() {
    PapmContext.getInstance()
        .getSharedPrefs()
        .edit()
        .remove("last_crash_info")
        .remove("last_anr_info")
        .remove("last_wrong_info")
        .remove("lastPageInfo")
        .apply();
  }

  /**
   * Returns true only when a running process is named "<package>:report", ignoring case; it
   * returns false when there is no ActivityManager, the query throws, or the list is empty.
   */
  static boolean hasReportProcess() {
    Context context = PapmContext.getInstance().getApplication();
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (am == null) return false;
    List<ActivityManager.RunningAppProcessInfo> appList = null;
    try {
      appList = am.getRunningAppProcesses();
    } catch (Throwable t) {
      Log2.errorWithCause("Papm.Crash.PluginHelper", "", t);
    }

    if (appList != null && !appList.isEmpty()) {
      String target = context.getPackageName() + ":report";
      for (ActivityManager.RunningAppProcessInfo process : appList) {
        if (process != null && NullSafeOps.safeStringEqualsIgnoreCase(target, process.processName))
          return true;
      }
    }
    return false;
  }

  /**
   * 当前是否处于 00 点，且分钟数不超过一个 0-59 的随机值。
   */
  static boolean isFirstHalfHourOfOneDay() {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH", Locale.getDefault());
    Date date = new Date(System.currentTimeMillis());
    String hour = simpleDateFormat.format(date);
    int minutes = 0;
    // If parsing fails, minutes stays 0, which passes whenever the hour is "00".
    try {
      minutes = SafeIntParser.parseInt(new SimpleDateFormat("mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
    } catch (Exception e) {

    }
    Log2.debug("Papm.Crash.PluginHelper", "isFirstHalfHourOfOneDay hour is: " + hour + " ,minutes: " + minutes);
    // The bound is drawn fresh on each call, in 0..59; at 00:20 the result is true for 40 of the
    // 60 possible draws (20 through 59).
    int sameLimitDelayMin = new Random().nextInt(60);
    return NullSafeOps.safeStringEquals("00", hour) && minutes <= sameLimitDelayMin;
  }

  /**
   * Expects an array of objects with "time" and "processStartCompName"; on the first bad element
   * it stops and returns the records parsed before it.
   */
  private static List<CrashOrAnrSimpleInfo> parseRecords(String jsonString) {
    List<CrashOrAnrSimpleInfo> timeList = new ArrayList<>();
    try {
      JSONArray jsonArray = new JSONArray(jsonString);
      for (int i = 0, size = jsonArray.length(); i < size; i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        CrashOrAnrSimpleInfo record =
            new CrashOrAnrSimpleInfo(
                jsonObject.getLong("time"),
                jsonObject.getString("processStartCompName"));
        timeList.add(record);
      }
    } catch (Throwable t) {
      Log2.error("Papm.Crash.PluginHelper", "fromJson2List fail.", t);
    }
    return timeList;
  }

  /**
   * Its body runs at most once per process, under pageInfoLock; an empty or unparseable stored
   * value leaves pageInfoCache null.
   */
  private static void initPageInfo() {
    synchronized (getPageInfoLock()) {
      if (initialized) return;
      initialized = true;
      String pageInfo =
          NullSafeOps.safeGetSharedString(
              PapmContext.getInstance().getSharedPrefs(), getPageInfoKey(), "");
      if (TextUtils.isEmpty(pageInfo)) {
        return;
      } else {
        try {
          pageInfoCache =
              JsonFormatUtils.json2HashMap(new JSONObject(pageInfo));
        } catch (JSONException e) {
          Log2.error("Papm.Crash.PluginHelper", "initPageInfo fail", e);
        }
      }
    }
  }

  /**
   * The main process is the running process whose name equals the package name exactly; the first
   * match is used.
   */
  private static ProcessInfo findMainProcessInfo() {
    Application app = PapmContext.getInstance().getApplication();
    ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    if (am == null) {
      return null;
    }

    List<ActivityManager.RunningAppProcessInfo> appList =
        null;
    try {
      appList =
          am.getRunningAppProcesses();
    } catch (Throwable throwable) {
      Log2.error(
          "Papm.Crash.PluginHelper", "getMainProcessPid getRunningAppProcesses error", throwable);
    }

    if (appList == null || appList.isEmpty()) {
      return null;
    }

    String mainProcName = app.getPackageName();
    if (TextUtils.isEmpty(mainProcName)) {
      return null;
    }

    for (ActivityManager.RunningAppProcessInfo process : appList) {
      if (NullSafeOps.safeStringEquals(mainProcName, process.processName)) {
        long lastActivityTime = -1;
        try {
          // getField finds public fields only; on any failure lastActivityTime stays -1, and
          // getPageInfo then skips its five-minute age check.
          Field lastActivityTimeField =
              Class.forName("android.app.ActivityManager$RunningAppProcessInfo")
                  .getField("lastActivityTime");
          lastActivityTimeField.setAccessible(true);
          lastActivityTime = (long)lastActivityTimeField.get(process);
        } catch (Throwable throwable) {
          Log2.error("Papm.Crash.PluginHelper", "lastActivityTime", throwable);
        }
        return new ProcessInfo(process.pid, process.importance, lastActivityTime);
      }
    }
    return null;
  }

  public static final Object getPageInfoLock() {
    return pageInfoLock;
  }

  public static final String getPageInfoKey() {
    return PAGE_INFO_KEY;
  }
}
