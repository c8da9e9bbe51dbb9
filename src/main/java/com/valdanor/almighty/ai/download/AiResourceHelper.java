/*
 * Static helpers that fetch a model component or native libraries through the client's file system
 * and turn listener events into status callbacks. Along the way they fill an optional
 * DownloadReport with timings, outcome flags (1 downloaded, 2 failed) and error codes. ensureSo
 * works out which libraries are missing, hands them to downloadSo, and verifies again once it
 * reports back. downloadModel resolves a single component name and downloads it. Both download
 * methods call onDownload before the transfer starts, and a priority of null or HIGH asks for a
 * high-priority download.
 */
package com.valdanor.almighty.ai.download;

import android.content.Context;
import android.os.SystemClock;

import com.valdanor.almighty.report3.AlmightyAiReporter;
import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyInitAndWaitCallback;
import com.valdanor.almighty.bean.AlmightyPriority;
import com.valdanor.almighty.bean.AlmightyResponse;
import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;
import com.valdanor.almighty.loader.so.SoLoader;
import com.valdanor.almighty.service.inference.session.SessionInitParam;
import com.valdanor.almighty.util.StringUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ai模型资源帮助类
 */
public class AiResourceHelper {

  private static final String TAG = "Almighty.AlmightyAiResourceHelper";

  public static void downloadModel(SessionInitParam initParam, AlmightyAiReporter.DownloadReport downloadReport, final AlmightyInitAndWaitCallback<AlmightyResponse<Void>> callback) {
    // A non-empty model id wins and is mapped to its component; otherwise the param's own
    // component name is used. An empty result fails with 106, and a missing client with 2.
    String componentName = StringUtils.isEmpty(initParam.getModelId()) ? initParam.getComponentName() : AiModelManager.getComponentName(initParam.getModelId());

    if (StringUtils.isEmpty(componentName)) {
      Logger.i(TAG, "downloadModel: componentName is null");
      callback.callback(AlmightyResponse.error(106, ""));
      return;
    }

    AlmightyClient client = AlmightyFacade.getAlmightyClient();
    if (client == null) {
      Logger.w(TAG, "downloadModel: almighty client is null");
      callback.callback(AlmightyResponse.error(2, ""));
      return;
    }

    boolean highPriority = isHighPriority(initParam.getPriority());
    Logger.i(TAG, "downloadModel, start download model %s, component:%s", initParam.getModelId(), componentName);
    // onDownload is signalled before the download starts, so callers hear it even when the
    // component is already current.
    // The client is started (once) before its file system downloads.
    AlmightyFacade.start();
    callback.onDownload();

    final AlmightyFileSystem fileSystem = client.getFileSystem();
    if (downloadReport != null) {
      downloadReport.componentName = componentName;
    }
    final long startMs = SystemClock.elapsedRealtime();
    // The version is read before downloading so onSuccess can tell whether a new one arrived. The
    // same version sets downloadComponent to 0, a changed one to 1, and onFailed sets 2.
    final String oldVersion = fileSystem.getVersion(componentName);

    fileSystem.download(Collections.singletonList(componentName), new AlmightyFileDownloadListener() {
      @Override
      public void onSuccess(String path) {
        int costTime = (int) (SystemClock.elapsedRealtime() - startMs);
        if (downloadReport != null) {
          String nowVersion = fileSystem.getVersion(componentName);
          if (StringUtils.contentEquals(oldVersion, nowVersion)) {
            downloadReport.downloadComponent = 0;
          } else {
            downloadReport.downloadComponent = 1;
          }
          downloadReport.componentCostTime = costTime;
        }

        // A reported success still counts as failure (704) unless the file system knows a version
        // for the returned path.
        boolean exist = !StringUtils.isEmpty(fileSystem.getVersion(path));
        if (!exist) {
          Logger.i(TAG, "downloadModel %s, success: %s, but path not exist", initParam.getModelId(), path);
          if (downloadReport != null) {
            downloadReport.errorCode = 704;
          }
          callback.callback(AlmightyResponse.error(704, ""));
        } else {
          Logger.i(TAG, "downloadModel %s, success: %s", initParam.getModelId(), path);
          callback.callback(AlmightyResponse.success(null));
        }
      }

      @Override
      public void onFailed(String path, String msg) {
        int costTime = (int) (SystemClock.elapsedRealtime() - startMs);
        Logger.i(TAG, "downloadModel %s, onFailed: %s", initParam.getModelId(), path);
        if (downloadReport != null) {
          downloadReport.errorCode = 702;
          downloadReport.componentCostTime = costTime;
          downloadReport.downloadComponent = 2;
        }
        callback.callback(AlmightyResponse.error(702, msg));
      }

      @Override
      public void onFailed(String err) {
      }
    }, highPriority, initParam.getBizType());
  }

  public static void downloadSo(final Context context, String modelId, Set<String> unloadedSo, String bizType, AlmightyPriority priority, AlmightyAiReporter.DownloadReport downloadReport, final AlmightyInitAndWaitCallback<AlmightyAiStatus> callback) {
    AlmightyClient almightyClient = AlmightyFacade.getAlmightyClient();
    if (almightyClient == null) {
      Logger.w(TAG, "downloadSo: almighty client is null, %s", modelId);
      callback.callback(new AlmightyAiStatus(AlmightyAiCode.PLUGIN_AI_NOT_START));
      return;
    }

    // The set is copied into a list for the file system call. Since its source is a Set, the list
    // holds distinct names, which the completion count below relies on.
    final List<String> soList = new ArrayList<>(unloadedSo);
    final boolean highPriority = isHighPriority(priority);
    Logger.i(TAG, "downloadSo, start download so %s, model id %s", soList.toString(), modelId);
    callback.onDownload();

    final long startMs = SystemClock.elapsedRealtime();
    // Collects libraries that downloaded and passed the presence check. Access is synchronized so
    // concurrent onSuccess calls count correctly.
    final Set<String> downloaded = new HashSet<>(NullSafeOps.safeListSize(soList) * 2);
    almightyClient.getFileSystem().downloadSo(soList, new AlmightyFileDownloadListener() {
      @Override
      public void onSuccess(String so) {
        int costTime = (int) (SystemClock.elapsedRealtime() - startMs);
        if (downloadReport != null) {
          // The "pnn" library has its own report fields. Any other library overwrites soName and
          // soCostTime, so only the latest one is kept.
          if (NullSafeOps.safeStringEquals("pnn", so)) {
            downloadReport.downloadPnn = 1;
            downloadReport.pnnCostTime = costTime;
          } else {
            downloadReport.downloadSo = 1;
            downloadReport.soName = so;
            downloadReport.soCostTime = costTime;
          }
        }

        // A finished download still fails with 701 if the loader cannot find the library. That
        // library is never added to the set, so this run reports no later SUCCESS.
        if (!almightyClient.getSoLoader().hasNativeLibrary(context, so)) {
          if (downloadReport != null) {
            downloadReport.errorCode = 701;
          }
          Logger.i(TAG, "downloadSo, download so success: %s, %s, but load failed!", so, modelId);
          callback.callback(new AlmightyAiStatus(AlmightyAiCode.DOWNLOAD_SO_SUCCESS_LOAD_FAILED));
          return;
        }

        markSoLoaded(so);

        boolean download = false;
        // SUCCESS is sent once the set holds as many names as the list. Example: for [a, b], a
        // brings the size to 1 and nothing is sent; b brings it to 2 and SUCCESS is sent.
        synchronized (downloaded) {
          downloaded.add(so);
          if (downloaded.size() == NullSafeOps.safeListSize(soList)) {
            download = true;
          }
        }
        if (download) {
          Logger.i(TAG, "downloadSo, onSuccess: %s", modelId);
          callback.callback(new AlmightyAiStatus(AlmightyAiCode.SUCCESS));
        }
      }

      @Override
      public void onFailed(String so, String msg) {
        int costTime = (int) (SystemClock.elapsedRealtime() - startMs);
        Logger.i(TAG, "downloadSo: onFailed: download so failed: %s, %s", so, modelId);
        if (downloadReport != null) {
          downloadReport.errorCode = 700;
          if (NullSafeOps.safeStringEquals("pnn", so)) {
            downloadReport.downloadPnn = 2;
            downloadReport.pnnCostTime = costTime;
          } else {
            downloadReport.downloadSo = 2;
            downloadReport.soCostTime = costTime;
            downloadReport.soName = so;
          }
        }
        // The listener's message becomes the subCode so callers can see the failure reason.
        AlmightyAiStatus status = new AlmightyAiStatus(AlmightyAiCode.DOWNLOAD_SO_FAILED);
        status.subCode = msg;
        callback.callback(status);
      }

      @Override
      public void onFailed(String err) {
      }
    }, highPriority, bizType);
  }

  /**
   * 1.检查必要的so是否都已加载，如果没有都加载，从网络下载并加载
   * 2.如果强制下载，下载全部so；如果必要的so都已加载，直接返回成功
   */
  public static void ensureSo(final Context context, boolean forceDownload, final String modelId, final List<String> soList, String bizType, AlmightyPriority priority, AlmightyAiReporter.DownloadReport downloadReport, final AlmightyInitAndWaitCallback<AlmightyAiStatus> callback) {
    // With forceDownload every listed library is fetched even if already loaded. Otherwise nothing
    // missing means an immediate SUCCESS with no onDownload notice.
    final Set<String> unloadedSo;
    if (forceDownload) {
      unloadedSo = new HashSet<>(soList);
    } else {
      unloadedSo = getUnloadedSos(context, soList);
      if (unloadedSo.isEmpty()) {
        callback.callback(new AlmightyAiStatus(AlmightyAiCode.SUCCESS));
        return;
      }
    }

    downloadSo(context, modelId, unloadedSo, bizType, priority, downloadReport, new AlmightyInitAndWaitCallback<AlmightyAiStatus>() {
      @Override
      public void onDownload() {
        callback.onDownload();
      }

      @Override
      public void callback(AlmightyAiStatus result) {
        AlmightyAiCode code = result.code;
        // Even after the download reports success, the whole list is checked again. Any library
        // still absent or unloadable turns SUCCESS into DOWNLOAD_SO_SUCCESS_LOAD_FAILED, and the
        // download's subCode is kept either way.
        if (code == AlmightyAiCode.SUCCESS && !getUnloadedSos(context, soList).isEmpty()) {
          code = AlmightyAiCode.DOWNLOAD_SO_SUCCESS_LOAD_FAILED;
        }
        AlmightyAiStatus status = new AlmightyAiStatus(code);
        status.subCode = result.subCode;
        callback.callback(status);
      }
    });
  }

  public static boolean isHighPriority(AlmightyPriority priority) {
    // A missing priority counts as high: null and HIGH give true, while LOW gives false.
    return priority == null || priority == AlmightyPriority.HIGH;
  }

  /**
   * 先判断是否有所有的so
   * 如果都存在，再尝试load这些so，检查是否都已加载
   */
  public static Set<String> getUnloadedSos(Context context, List<String> soList) {
    // The result holds one of two kinds of names. If any library is absent, it holds just the
    // absent ones and nothing is loaded. If all are present, it holds those whose tryLoad failed,
    // so an empty set means every library is present and loaded.
    SoLoader soLoader = SoLoader.getInstance();
    Set<String> unloadedSo = new HashSet<>(NullSafeOps.safeListSize(soList));
    Iterator<String> iterator = NullSafeOps.safeListIterator(soList);
    while (iterator.hasNext()) {
      String so = iterator.next();
      if (!soLoader.hasNativeLibrary(context, so)) {
        unloadedSo.add(so);
      }
    }
    if (unloadedSo.isEmpty()) {
      Iterator<String> loadIterator = NullSafeOps.safeListIterator(soList);
      while (loadIterator.hasNext()) {
        String so = loadIterator.next();
        if (!soLoader.tryLoad(so)) {
          unloadedSo.add(so);
        }
      }
    }
    return unloadedSo;
  }

  private static void markSoLoaded(String so) {
  }
}
