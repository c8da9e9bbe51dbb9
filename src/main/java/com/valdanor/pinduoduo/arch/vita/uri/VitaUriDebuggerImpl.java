/*
 * Maps URIs to files in the Vita debugger directory so that debug copies take priority over
 * installed ones. On construction, and again whenever the debugger reports a change in intercepted
 * components, it rebuilds a map from URI string to UriInfo entries. Each component contributes one
 * entry per scheme and per file listed in its ".md5checker" file. loadByUri reads that map, while
 * loadByRelativePath skips it and builds a path from the debugger directory, a group and a
 * relative path. A rebuild swaps in a whole new map, so readers never see a half-built one.
 */
package com.valdanor.pinduoduo.arch.vita.uri;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.IVitaDebugger;
import com.valdanor.pinduoduo.arch.vita.VitaUriDebugger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;
import com.valdanor.pinduoduo.arch.vita.model.ScanCompInfo;
import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;
import com.valdanor.pinduoduo.arch.vita.utils.Md5CheckerReader;
import com.valdanor.pinduoduo.vita.patch.inner.Md5Checker;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VitaUriDebuggerImpl implements VitaUriDebugger {
  private static final String TAG = "Vita.VitaUriDebuggerImpl";

  /**
   * Read once when the class loads. Only the exact string "true" turns it on; any other config
   * value leaves "http" schemas unchanged.
   */
  private static final boolean ENABLE_COMPAT_HTTP =
      TextUtils.equals(
          "true",
          VitaContext.getConfigCenter().getExpValue("vita_uri_compat_http", "false"));

  private final IVitaDebugger vitaDebugger;
  private volatile Map<String, List<UriInfo>> uriMap =
      new ConcurrentHashMap<>();

  public VitaUriDebuggerImpl(IVitaDebugger vitaDebugger) {
    this.vitaDebugger = vitaDebugger;
    // The listener handles later rebuilds, and the direct call fills the map before the
    // constructor returns.
    vitaDebugger.addInterceptCompChangedListener(this::updateUriMap);
    updateUriMap();
  }

  /** 在模块初始化或debugger组件列表变化时调用 */
  public void updateUriMap() {
    // A new map is built aside and then published in one step, so a concurrent lookup sees either
    // the old or the new map in full.
    Map<String, List<UriInfo>> newUriMap = new ConcurrentHashMap<>();

    List<ScanCompInfo> scanResultList = vitaDebugger.getAllInterceptedComps();
    Iterator<ScanCompInfo> scanResultIterator = SafeCalls.iterator(scanResultList);
    while (scanResultIterator.hasNext()) {
      ScanCompInfo scanResult = scanResultIterator.next();
      Iterator<UriInfo> uriInfoIterator = SafeCalls.iterator(compToUri(scanResult));
      while (uriInfoIterator.hasNext()) {
        UriInfo uriInfo = uriInfoIterator.next();
        // Entries are grouped by URI in scan order. If two components yield the same URI, both are
        // kept, and loadByUri serves the first, which is the one from the component earlier in
        // getAllInterceptedComps.
        List<UriInfo> uriInfoList =
            (List<UriInfo>) SafeCalls.mapGet(newUriMap, uriInfo.uri);
        if (uriInfoList == null) {
          uriInfoList = new LinkedList<>();
          SafeCalls.mapPut(newUriMap, uriInfo.uri, uriInfoList);
        }
        uriInfoList.add(uriInfo);
      }
    }
    // The finished map is published in a single reference write, after all lists are filled.
    uriMap = newUriMap;
    Logger.info(TAG, "updateUriMap, scanCompInfo list: %s, to uriMap: %s", scanResultList, newUriMap);
  }

  private List<UriInfo> compToUri(ScanCompInfo scanResult) {
    List<UriInfo> uriInfoList = new LinkedList<>();

    if (scanResult == null
        || scanResult.componentId == null
        || scanResult.schemas == null
        || scanResult.schemas.isEmpty()
        || scanResult.dirName == null) {

      return uriInfoList;
    }

    // 兼容http
    if (ENABLE_COMPAT_HTTP) {
      // Mutates the debugger's own schema list: [http] becomes [https], and [http, https] becomes
      // [https]. The loader rewrites http to https under the same flag, so its lookups still hit
      // these keys.
      boolean removed = scanResult.schemas.remove("http");
      if (removed && !scanResult.schemas.contains("https")) {
        scanResult.schemas.add("https");
      }
    }

    String componentId = scanResult.componentId;
    String dirName = scanResult.dirName;
    File dir = new File(vitaDebugger.getDebuggerDir(), dirName);

    // The checker file is "<componentId>.md5checker" inside the component's debug folder, and its
    // map keys are the file names served.
    File md5checker = new File(dir, componentId + ".md5checker");
    Md5Checker md5CheckerObj =
        Md5CheckerReader.parseMd5Checker(md5checker.getAbsolutePath());
    if (md5CheckerObj == null
        || md5CheckerObj.md5PackMap == null
        || md5CheckerObj.md5PackMap.isEmpty()) {

      Logger.error(
          TAG,
          "compToUri, md5checker is invalid or md5_list is empty! scanResult: %s, md5checker: %s",
          scanResult,
          md5CheckerObj);

      return uriInfoList;
    }

    String manifestName = componentId + ".manifest";
    Map<String, Md5Checker.Md5Pack> md5PackMap = md5CheckerObj.md5PackMap;
    Iterator<String> schemeIterator = SafeCalls.iterator(scanResult.schemas);
    while (schemeIterator.hasNext()) {
      String scheme = schemeIterator.next();
      for (Map.Entry<String, Md5Checker.Md5Pack> entry : md5PackMap.entrySet()) {
        if (entry == null) {
          continue;
        }
        String name = entry.getKey();
        Md5Checker.Md5Pack md5Pack = entry.getValue();
        // The component's manifest is listed in the checker but is never exposed as a URI.
        if (name == null || SafeCalls.safeEquals(name, manifestName)) {
          continue;
        }
        String uri = scheme + "://" + name;
        File file = new File(dir, name);
        String absolutePath;
        // A listed file missing on disk still gets an entry, but with an empty path. loadByUri
        // returns null for it because an empty path is not a file.
        if (file.isFile()) {
          absolutePath = file.getAbsolutePath();
        } else {
          absolutePath = "";
          Logger.error(
              TAG,
              "compToUri, file is invalid! scanResult: %s, file: %s",
              scanResult,
              file);
        }
        // A null pack yields length 0 and a null md5 rather than skipping the file.
        long length = md5Pack != null ? md5Pack.length : 0;
        String md5 = md5Pack != null ? md5Pack.md5 : null;
        UriInfo uriInfo =
            new UriInfo(
                uri,
                componentId,
                "999.999.999",
                name,
                absolutePath,
                length,
                md5);
        uriInfoList.add(uriInfo);
      }
    }

    return uriInfoList;
  }

  @Override
  public VitaUriFile loadByUri(String uri) {
    List<UriInfo> uriInfoList =
        (List<UriInfo>) SafeCalls.mapGet(uriMap, uri);
    if (uriInfoList == null || uriInfoList.isEmpty()) {
      Logger.info(
          TAG,
          "loadPathByUri, not found uri in uriMap, uri: %s, uriMap: %s",
          uri,
          uriMap);
      return null;
    }

    // Only the first entry is tried. Later entries for the same URI are not used as fallbacks.
    UriInfo uriInfo = SafeCalls.listGet(uriInfoList, 0);
    if (uriInfo == null || uriInfo.absolutePath == null) {
      Logger.error(TAG, "loadPathByUri, absolutePath is null! uri: %s", uri);
      return null;
    }

    File file = new File(uriInfo.absolutePath);
    if (!file.isFile()) {
      Logger.error(
          TAG,
          "loadPathByUri, file wrong! not exists or not file! uri: %s, absolutePath: %s",
          uri,
          uriInfo.absolutePath);
      return null;
    }

    long compInstallTime = vitaDebugger.getCompInstallTime(uriInfo.compId);
    return new VitaUriFile(uriInfo, compInstallTime);
  }

  @Override
  public VitaUriFile loadByRelativePath(String group, String relativePath) {
    // Only this method checks isEnable; loadByUri depends on the map contents alone.
    if (!vitaDebugger.isEnable()) {
      return null;
    }

    if (relativePath == null || TextUtils.isEmpty(relativePath)) {
      Logger.error(TAG, "loadPathByRelative: empty relativePath!");
      return null;
    }

    File debugDir = vitaDebugger.getDebuggerDir();
    if (debugDir == null) {
      Logger.error(TAG, "loadPathByRelative: debug dir is null!");
      return null;
    }

    // For a debug dir "/d", group "web" and relative path "h.com/a.js", this gives
    // "/d/web/h.com/a.js".
    String absolutePath =
        debugDir.getAbsolutePath() + File.separator + group + File.separator + relativePath;
    File file = new File(absolutePath);
    if (!SafeCalls.fileExists(file) || !file.isFile()) {
      Logger.error(TAG, "loadPathByRelative: debug file is not exists!");
      return null;
    }

    Logger.info(TAG, "loadPathByRelative: success! %s to %s", relativePath, absolutePath);
    return new VitaUriFile(absolutePath);
  }
}
