/*
 * Copies /proc/self/maps into the tombstone folder when dumping is enabled, and parses maps lines
 * into address ranges grouped by mapped path. MapsLineConsumer is fed one line at a time and keeps
 * a MapRegion chain per path, merging ranges that touch. matchRegions then prints the chains of
 * the paths that occur in the given lines.
 */
package com.valdanor.pinduoduo.apm.crash.capture;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.protocol.ProtocolConfig;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.crash.report.CrashFiles;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapsDump {
  public static void saveMaps(String throwable) {
    if (CrashPlugin.getInstance().getConfig().isDumpEnabled()) {
      // The file name is the MD5 of the uuid, "_" and the throwable text, so the same pair always
      // gives the same file name.
      String mapsCacheKey = CommonUtil.getStringMd5(ProtocolConfig.getInstance().getUuid() + "_" + throwable);
      long mapsSize = FileUtils.copyFile(new File("/proc/self/maps"), getMapsFile(mapsCacheKey));
      Log2.debug("Papm.Crash.Maps", "saveMaps2File copy file length: " + mapsSize);
    }
  }

  /**
   * A path is appended once for each line that contains it, so a path found in two lines is
   * printed twice; output follows HashMap order, and null input returns "".
   */
  public static String matchRegions(HashMap<String, MapRegion> regions, String[] lines) {
    if (regions == null || lines == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (String soPath : regions.keySet()) {
      if (soPath == null) {
        continue;
      }
      for (String l : lines) {
        if (l.contains(soPath)) {
          sb.append(soPath);
          sb.append(NullSafeOps.safeHashMapGet(regions, soPath));
          sb.append("\n");
        }
      }
    }
    return sb.toString();
  }

  public static class MapsLineConsumer implements FileUtils.LineConsumer {
    /**
     * Groups 1 and 2 are the start and end addresses and group 3 is the path; only lines whose
     * device field is "fd:" followed by two digits match.
     */
    private String regex = "([0-9a-zA-Z]+)-([0-9a-zA-Z]+)\\s+[rwxps-]{4}\\s+[0-9a-z]+\\s+fd:[0-9]{2}\\s+[0-9]+\\s+(.*)";
    private Pattern pattern = Pattern.compile(regex);
    private HashMap<String, MapRegion> regions = new HashMap<>();

    @Override
    public void accept(String line) {
      Matcher m = pattern.matcher(line);
      if (m.find()) {
        // A path seen before has the new range merged into its existing chain rather than
        // replacing it.
        MapRegion currRegion = (MapRegion)NullSafeOps.safeHashMapGet(regions, m.group(3));
        if (currRegion == null) {
          currRegion = new MapRegion(m.group(1), m.group(2));
          NullSafeOps.safeHashMapPut(regions, m.group(3), currRegion);
        } else {
          currRegion.append(new MapRegion(m.group(1), m.group(2)));
        }
      }
    }

    @Override
    public Object getPayload() {
      return getRegions();
    }

    /**
     * Builds the concatenation of each path followed by its chain's toString text, in HashMap
     * order.
     */
    @Override
    public String getLabel() {
      StringBuilder sb = new StringBuilder();
      for (String soPath : regions.keySet()) {
        MapRegion r = (MapRegion)NullSafeOps.safeHashMapGet(regions, soPath);
        sb.append(soPath);
        sb.append(r);
      }
      return sb.toString();
    }

    public HashMap<String, MapRegion> getRegions() {
      return regions;
    }
  }

  static class MapRegion {
    public String start;
    public String end;
    public MapRegion next;

    public MapRegion() {
    }

    public MapRegion(String start, String end) {
      this.start = start;
      this.end = end;
      this.next = null;
    }

    /**
     * Walks the chain, and where some region's end equals r's start (compared as text, ignoring
     * case) it extends that region in place; otherwise r is linked at the tail. For example,
     * [1000-2000] plus 2000-3000 gives [1000-3000]; then 4000-5000 gives [1000-3000,4000-5000].
     */
    public void append(MapRegion r) {
      if (r == null) {
        return;
      }
      MapRegion cur = this;
      MapRegion pre = null;
      while (cur != null) {
        if (NullSafeOps.safeStringEqualsIgnoreCase(cur.end, r.start)) {
          cur.end = r.end;
          return;
        }
        pre = cur;
        cur = cur.next;
      }
      pre.next = r;
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("[");
      boolean needColon = false;
      MapRegion cur = this;
      while (cur != null) {
        if (needColon) {
          b.append(",");
        }
        needColon = true;
        b.append(cur.start);
        b.append("-");
        b.append(cur.end);
        cur = cur.next;
      }
      b.append("]\n");
      return b.toString();
    }
  }

  /**
   * Names the file "<uuid>.maps" inside CrashFiles.tombstoneDir(); saveMaps passes the MD5 key
   * here.
   */
  public static File getMapsFile(String uuid) {
    String mapsName = uuid + ".maps";
    return new File(CrashFiles.tombstoneDir(), mapsName);
  }
}
