package com.valdanor.pinduoduo.arch.vita.uri;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.VitaUriDebugger;
import com.valdanor.pinduoduo.arch.vita.VitaUriLoader;
import com.valdanor.pinduoduo.arch.vita.VitaUriManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.uri.UriInfo;
import com.valdanor.pinduoduo.arch.vita.fs.local.LocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.inner.CompResourceVisitHelper;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;
import com.valdanor.pinduoduo.arch.vita.module.ErrorTracker;
import com.valdanor.pinduoduo.arch.vita.module.VersionControl;
import com.valdanor.pinduoduo.arch.vita.record.access.CompIdVerUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaAB;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

public class VitaUriLoaderImpl implements VitaUriLoader {
  private static final String TAG = "Vita.VitaUriLoaderImpl";

  /**
   * Defaults to "true", so length checking stays on unless the config sets another value.
   */
  private static final boolean ENABLE_LENGTH_VERIFY =
      TextUtils.equals(
          "true",
          VitaContext.getConfigCenter()
              .getExpValue("vita_switch_uri_read_length_verify", "true"));

  /**
   * Must agree with the same flag in the debugger, whose map keys use https for http schemas when
   * it is on.
   */
  private static final boolean ENABLE_COMPAT_HTTP =
      TextUtils.equals(
          "true",
          VitaContext.getConfigCenter().getExpValue("vita_uri_compat_http", "false"));

  private final VitaUriManager vitaUriManager;
  private final VitaUriDebugger vitaUriDebugger;
  private final VersionControl versionControl;
  private final LocalCompInfoManager localCompInfoManager;
  private final ErrorTracker errorTracker;

  public VitaUriLoaderImpl(
      VitaUriManager vitaUriManager,
      VitaUriDebugger vitaUriDebugger,
      VersionControl versionControl,
      LocalCompInfoManager localCompInfoManager,
      ErrorTracker errorTracker) {
    this.vitaUriManager = vitaUriManager;
    this.vitaUriDebugger = vitaUriDebugger;
    this.versionControl = versionControl;
    this.localCompInfoManager = localCompInfoManager;
    this.errorTracker = errorTracker;
  }

  @Override
  public VitaUriLoader.Builder builder() {
    return new BuilderImpl();
  }

  /**
   * Holds one Params per builder, and every load call overwrites params.uris. The async load reads
   * params only when its task runs, so calls on the same builder before then change what it loads.
   */
  private class BuilderImpl implements VitaUriLoader.Builder {
    private final Params params = new Params();

    @Override
    public VitaUriLoader.Builder defaultDirectory(String defaultDirectory) {
      params.defaultDirectory = defaultDirectory;
      return this;
    }

    @Override
    public VitaUriFile load(String uri) {
      // Returns null when that URI did not resolve, since only resolved URIs are keys in the
      // result.
      params.uris = Collections.singletonList(uri);
      Map<String, VitaUriFile> map = loadPathByUri(params);
      return (VitaUriFile) SafeCalls.mapGet(map, uri);
    }

    @Override
    public Map<String, VitaUriFile> load(List<String> uris) {
      params.uris = uris;
      return loadPathByUri(params);
    }

    @Override
    public void load(List<String> uris, VitaUriLoader.Listener listener) {
      params.uris = uris;
      // The listener is invoked on a pool thread, not the caller's thread.
      ThreadPoolManager.getInstance()
          .execute(
              ThreadBiz.BS,
              "VitaUriLoaderImpl#Builder#load",
              () -> listener.onLoadResult(loadPathByUri(params)));
    }
  }

  private Map<String, VitaUriFile> loadPathByUri(Params params) {
    Logger.info(TAG, "loadPathByUri, params: %s", params);

    // load数据
    final Map<String, VitaUriFile> uri2loadResultMap = new HashMap<>();

    // 信息收集任务，在方法最后统一放到线程池执行
    final Queue<Runnable> uriCollectTasks = new LinkedList<>();

    // 待读取的uri列表
    final List<Pair<String, UriInfo>> downloadUriPairList = new LinkedList<>();
    final List<String> downloadUriOriginStrings = new LinkedList<>();

    List<String> uris = params.uris;
    // An empty, non-null map is returned for null or empty input.
    if (uris == null || uris.isEmpty()) {
      Logger.error(TAG, "loadPathByUri, uris could not be empty!");
      return uri2loadResultMap;
    }

    // 若模块未初始化且在主线程调用，将uri归到默认目录去读取
    // 并在后台上报主线程阻塞错误
    if (!vitaUriManager.isInitialized() && VitaUtils.isMainThread()) {
      downloadUriOriginStrings.addAll(uris);
      mainThreadBlockedReport(params);
    } else {
      // 遍历 uri, 当 uri 能在数据库里找到时，添加到 downloadUriPairList(取的文件都在 comp 下)，当在数据库找不到 uri 时，表示需要从默认目录查找，添加到
      // downloadUriOriginStrings
      // 当 uri 存在调试目录下时，直接添加到 uri2loadResultMap
      Iterator<String> uriIterator = SafeCalls.iterator(uris);
      while (uriIterator.hasNext()) {
        String uri = uriIterator.next();
        if (uri == null) {
          continue;
        }
        // The raw string is kept as the result key, while lookups use the normalized form.
        String currentUriOrigin = uri;
        // 获取uri的scheme
        String scheme = Uri.parse(uri).getScheme();
        // 获取uri的host和path，并拼接成domain和path
        String domainAndPath = getDomainAndPath(uri);
        // URIs without a scheme or with a rejected path are silently left out of the result.
        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(domainAndPath)) {
          continue;
        }

        if (ENABLE_COMPAT_HTTP) {
          if (SafeCalls.safeEquals("http", scheme)) {
            scheme = "https";
          }
        }

        // 首先从Debug目录查询文件
        String key = scheme + "://" + domainAndPath;
        VitaUriFile vitaUriFile = vitaUriDebugger.loadByUri(key);
        if (vitaUriFile != null) {
          SafeCalls.mapPut(uri2loadResultMap, currentUriOrigin, vitaUriFile);
          continue;
        }

        // 从数据库查询uri对应的文件
        UriInfo uriInfo = vitaUriManager.getUriInfo(key);

        // Database hits are only collected here and validated later. Misses go to the
        // default-directory fallback.
        if (uriInfo != null) {
          downloadUriPairList.add(new Pair<>(currentUriOrigin, uriInfo));
        } else {
          // get local file with uri result.
          downloadUriOriginStrings.add(currentUriOrigin);
        }
      }
    }

    // 读取需要去 comp 目录查找的文件
    if (!downloadUriPairList.isEmpty()) {
      uri2loadResultMap.putAll(loadPathByUriMap(downloadUriPairList, uriCollectTasks));
    }

    // 读取需要去默认目录查找的文件
    if (!downloadUriOriginStrings.isEmpty()) {
      String defaultDirectory = params.defaultDirectory;
      // Without a default directory, database misses are dropped from the result.
      if (defaultDirectory != null) {
        uri2loadResultMap.putAll(
            loadPathByDefaultDirectory(downloadUriOriginStrings, defaultDirectory, uriCollectTasks));
      }
    }

    // Tasks run in queue order on one background thread. The queue is not touched again on this
    // thread after this point.
    if (!uriCollectTasks.isEmpty()) {
      // 在后台线程信息收集与上报
      ThreadPoolManager.getInstance()
          .execute(
              ThreadBiz.BS,
              "VitaUriLoaderImpl#loadPathByUri",
              () -> {
                for (Runnable task : uriCollectTasks) {
                  task.run();
                }
              });
    }

    // Reports component id/version pairs for every result, including debug hits.
    if (VitaAB.enableVitaAccessRecorder()) {
      VitaContext.getModuleProvider()
          .getDownloadNet()
          .dispatchOnCompAccessEvent(CompIdVerUtils.toCompIdVerList(uri2loadResultMap.values()));
    }

    Logger.info(TAG, "loadPathByUri, params: %s, result: %s", params, uri2loadResultMap);
    return uri2loadResultMap;
  }

  /**
   * Validates each database entry in turn, and any failure skips the URI without a result. The
   * "begin" event is queued first, so rejected entries still count as read starts. Only
   * file-not-found and length mismatches queue an error event; invalid fields and version-control
   * hits are just logged.
   */
  private Map<String, VitaUriFile> loadPathByUriMap(
      List<Pair<String, UriInfo>> downloadUriPairList, Queue<Runnable> uriCollectTasks) {
    final Map<String, VitaUriFile> uri2loadResultMap = new HashMap<>();
    // uri:downloadUri
    Iterator<Pair<String, UriInfo>> pairIterator = SafeCalls.iterator(downloadUriPairList);
    while (pairIterator.hasNext()) {
      Pair<String, UriInfo> uri2UriInfo = pairIterator.next();
      // Measures CPU time of this thread, not wall-clock time.
      long startTime = SystemClock.currentThreadTimeMillis();

      String originUri = uri2UriInfo.first;
      UriInfo uriInfo = uri2UriInfo.second;

      String scheme = Uri.parse(originUri).getScheme();

      uriCollectTasks.add(() -> VitaUriMonitor.onReadBegin("onReadNewProcessBegin", scheme));
      if (uriInfo.compId == null
          || uriInfo.relativePath == null
          || uriInfo.absolutePath == null
          || uriInfo.version == null) {

        Logger.error(TAG, "loadPathByUriMap, UriInfo is invalid! UriInfo: %s", uriInfo);
        continue;
      }

      // 尝试命中版本控制
      if (!versionControl.isValid(uriInfo.compId, uriInfo.version)) {
        // The entry's version is refused by version control, so the file is not served even if
        // present.
        Logger.error(TAG, "loadPathByUriMap, hit version control! UriInfo: %s", uriInfo);
        continue;
      }

      File file = new File(uriInfo.absolutePath);
      if (!file.isFile()) {
        Logger.error(TAG, "loadPathByUriMap, file is invalid now! UriInfo: %s", uriInfo);
        uriCollectTasks.add(() -> VitaUriMonitor.onReadError("fileNotFound", scheme, uriInfo.compId));
        continue;
      }

      // 文件大小校验，-1 表示长度未知
      if (ENABLE_LENGTH_VERIFY && uriInfo.length != -1L) {
        // For example, a stored length of 1024 against a file of 1000 bytes is rejected as
        // "lengthValidateFail". A stored -1 skips the check.
        if (uriInfo.length != file.length()) {
          Logger.error(
              TAG,
              "loadPathByUriMap, file length verify failed! file length: %s, UriInfo: %s",
              file.length(),
              uriInfo);
          uriCollectTasks.add(() -> VitaUriMonitor.onReadError("lengthValidateFail", scheme, uriInfo.compId));
          continue;
        }
      }

      // Stays 0 unless the installed local component has exactly the version recorded in the
      // UriInfo.
      long installTime = 0;

      LocalComponentInfo localComp = localCompInfoManager.getLocalComp(uriInfo.compId);
      if (localComp != null && Objects.equals(uriInfo.version, localComp.version)) {
        installTime = localComp.getInstallTime();
      }

      SafeCalls.mapPut(uri2loadResultMap, originUri, new VitaUriFile(uriInfo, installTime));
      // 收集信息，在调用结束后异步进行存储与上报
      long endTime = SystemClock.currentThreadTimeMillis();
      // The elapsed time (end minus start) is captured now and passed as the endTime argument.
      uriCollectTasks.add(() -> updateVisitAndReport(uriInfo.relativePath, uriInfo.absolutePath, uriInfo.compId, null,
              scheme, true, endTime - startTime));
    }
    return uri2loadResultMap;
  }

  /** 当前已经在主线程，报主线程阻塞错误 */
  private void mainThreadBlockedReport(Params params) {
    // Reruns the whole load on a pool thread, where the main-thread branch is not taken, so this
    // second pass does the full lookup and queues its own monitoring. Each result that carries a
    // component id is tracked under error code 39 with its URI.
    ThreadPoolManager.getInstance()
        .execute(
            ThreadBiz.BS,
            "VitaUriLoaderImpl#mainThreadBlockedReport",
            () -> {
              for (Map.Entry<String, VitaUriFile> entry : loadPathByUri(params).entrySet()) {
                if (entry == null) {
                  continue;
                }
                VitaUriFile value = entry.getValue();
                if (value == null || value.getCompId() == null) {
                  continue;
                }
                // 报主线程阻塞错误
                errorTracker.track(value.getCompId(), 39, entry.getKey());
              }
            });
  }

  /**
   * 采用老的方式以指定目录作为子项目根目录查找uri对应文件
   */
  private Map<String, VitaUriFile> loadPathByDefaultDirectory(
      List<String> downloadUriDecodeList,
      String defaultDirectory,
      Queue<Runnable> uriCollectTasks) {
    // Fallback for URIs with no database entry: it tries the debug directory under the group
    // defaultDirectory, then the component root. Comp id is left null and resolved later in
    // updateVisitAndReport.
    Map<String, VitaUriFile> uri2loadResultMap = new HashMap<>();

    Iterator<String> uriIterator = SafeCalls.iterator(downloadUriDecodeList);
    while (uriIterator.hasNext()) {
      String originUri = uriIterator.next();
      long startTime = SystemClock.currentThreadTimeMillis();

      // 获取uri的scheme
      String scheme = null;
      if (originUri != null) {
        scheme = Uri.parse(originUri).getScheme();
      }

      String finalScheme = scheme;
      // Queued before the null check, so even a null URI records a begin event with a null scheme.
      uriCollectTasks.add(() -> VitaUriMonitor.onReadBegin("onReadOldProcessBegin", finalScheme));

      if (originUri == null || TextUtils.isEmpty(originUri)) {
        Logger.error(TAG, "loadPathByDefaultDirectory: uri is empty!");
        continue;
      }

      // 获取uri的host和path，并拼接成domain和path，作为相对路径
      String relativePath = getDomainAndPath(originUri);

      if (relativePath == null || TextUtils.isEmpty(relativePath)) {
        continue;
      }

      // 1、从debug目录查找
      VitaUriFile vitaUriFile = vitaUriDebugger.loadByRelativePath(defaultDirectory, relativePath);
      // A debug-directory hit is returned without queuing visit or finish events.
      if (vitaUriFile != null) {
        SafeCalls.mapPut(uri2loadResultMap, originUri, vitaUriFile);
        continue;
      }

      // 2、以Vita目录作为子项目根目录，以relativePath直接构造子项目文件路径
      File localFile =
          new File(
              VitaContext.getComponentRootDir(),
              defaultDirectory + File.separator + relativePath);
      // For component root R, defaultDirectory "web" and relative path "h.com/a.js", the file
      // checked is R/web/h.com/a.js.
      if (!localFile.isFile()) {
        Logger.error(TAG, "loadPathByDefaultDirectory: found invalid relativePath: %s", relativePath);
        continue;
      }

      // 将本地文件路径放入Map中，并收集访问信息、异步上报采用该方式读取的uri
      String filePath = localFile.getAbsolutePath();
      SafeCalls.mapPut(uri2loadResultMap, originUri, new VitaUriFile(filePath));

      long endTime = SystemClock.currentThreadTimeMillis();
      // Passes a null compId and a false isNewProcess flag, so the finish event is labeled as the
      // old process.
      uriCollectTasks.add(
          () ->
              updateVisitAndReport(
                  relativePath,
                  filePath,
                  null,
                  defaultDirectory,
                  finalScheme,
                  false,
                  endTime - startTime));
    }

    return uri2loadResultMap;
  }

  /**
   * 获取uri校验host和path，并返回domain和path拼接后的结果
   *
   * @param uri Uri实例对应字符表示
   * @return domain和path，若校验非法则返回null
   */
  private String getDomainAndPath(String uri) {
    Uri uriObj = Uri.parse(uri);
    // 获取uri的host和path，并拼接成domain和path，作为相对路径
    String domainAndPath = uriObj.getHost() + uriObj.getPath();
    // 校验relativePath，不能包含".."
    String tmpSeparatorStr = "/../";
    // Rejects a leading "../" or any inner "/../" segment, such as "h.com/../x". The null returned
    // is treated as empty by callers.
    if (domainAndPath.startsWith("../") || domainAndPath.contains(tmpSeparatorStr)) {
      Logger.error(TAG, "getDomainAndPath: found illegal domain and Path in %s", domainAndPath);
      return null;
    }
    return domainAndPath;
  }

  /** 进行相关信息的收集，包括更新访问数据，信息收集与上报，以及首次命中的通知 */
  private void updateVisitAndReport(
      String relativePath,
      String filePath,
      String compId,
      String defaultDirectory,
      String scheme,
      boolean isNewProcess,
      long endTime) {
    // Runs on the background thread from the queued tasks. The last parameter holds an elapsed
    // duration, not a timestamp.
    if (filePath == null) {
      return;
    }

    // 收集uri信息
    if (TextUtils.isEmpty(compId)) {
      // A component id is inferred only when the index returns exactly one name. Otherwise compId
      // stays null or empty and is still passed to the helpers below.
      List<String> realNameList =
          CompIndexHelper.getInstance().findRealNameByGroupId(defaultDirectory, relativePath);
      if (realNameList != null && SafeCalls.listSize(realNameList) == 1) {
        compId = SafeCalls.listGet(realNameList, 0);
      }
    }

    // 信息存储
    CompIndexHelper.getInstance().reportResourceInfoByCompRepresent(compId, relativePath);
    // Visit data, first-hit handling and the finish event all use the possibly resolved compId.
    CompResourceVisitHelper.getInstance().updateVisitData(compId, relativePath);
    VitaContext.getVitaManager().compFirstHitProcess(compId, filePath, relativePath);

    VitaUriMonitor.onReadFinish(isNewProcess ? "onReadNewProcessFinish" : "onReadOldProcessFinish", scheme, compId, endTime);
  }

  /**
   * Mutable holder shared between the builder and any tasks it starts.
   */
  private static class Params {
    public List<String> uris;
    public String defaultDirectory;

    /**
     * Used only in log lines.
     */
    @Override
    public String toString() {
      return "Params{"
          + "uris="
          + uris
          + ", defaultDirectory='"
          + defaultDirectory
          + '\''
          + '}';
    }
  }
}
