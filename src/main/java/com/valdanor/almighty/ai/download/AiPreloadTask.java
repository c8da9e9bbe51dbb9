/*
 * Runs one model preload as a chain of asynchronous steps: parameter check, model check, component
 * download, native library and session setup, and, for asynchronous runs, session creation. The
 * task ends through the inherited finish with the first failing status or the last step's status.
 * Each stage reports a flow event with its elapsed time, tagged 0 for sync and 1 for async.
 * Download notices from either nested stage are forwarded to the stored caller callback, which is
 * saved with setCallback before any step so getCallback can reach it later.
 */
package com.valdanor.almighty.ai.download;

import android.content.Context;
import android.os.SystemClock;

import com.valdanor.almighty.report3.AlmightyAiReporter;
import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyCallbackWait;
import com.valdanor.almighty.bean.AlmightyPriority;
import com.valdanor.almighty.service.inference.session.SessionInitParam;
import com.valdanor.almighty.util.StringUtils;
import com.valdanor.almighty.util.TimeUtil;
import com.valdanor.core.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 模型预加载任务
 */
public class AiPreloadTask extends AiBaseTask<AlmightyCallbackWait<AlmightyAiStatus>> {
  private static final String TAG = "Almighty.AlmightyAiPreloadTask";

  /**
   * Written only on the asynchronous path; nothing in this class reads them.
   */
  private boolean started;
  private long startTime;

  @Override
  protected String taskName() {
    return TAG;
  }

  public void preload(Context applicationContext, final SessionInitParam initParam, final List<String> soList, final boolean sync, final AlmightyAiReporter.DownloadReport downloadReport, final AlmightyCallbackWait<AlmightyAiStatus> callback) {
    setCallback(callback);
    final Context context = getContext(applicationContext);

    double st = TimeUtil.nowMs();
    AlmightyAiStatus status = checkParam(context, initParam);
    // Asynchronous runs record their start and default a missing priority to LOW before initParam
    // is handed to any download step.
    if (!sync) {
      started = true;
      startTime = SystemClock.elapsedRealtime();
      if (initParam.getPriority() == null) {
        initParam.setPriority(AlmightyPriority.LOW);
      }
    }
    Logger.i(TAG, "preload begin, id:%s, minVersion:%d, soList:%s", taskId, initParam.getMinVersion(), soList == null ? "" : soList.toString());

    AlmightyAiReporter.reportFlow(initParam.getModelId(), "Param", status, sync ? 0 : 1, "", 0, TimeUtil.nowMs() - st);

    // A failed parameter check ends the task here, before any model check or download.
    if (status.code != AlmightyAiCode.SUCCESS) {
      finish(taskId, status, getCallback());
      return;
    }

    final List<String> modelSoList = new ArrayList<>();
    final AiModelManager.ModelInfo modelInfo = new AiModelManager.ModelInfo();
    status = AiModelManager.checkModelAndGetSoList(context, initParam, modelSoList, modelInfo, false);
    Logger.i(TAG, "init, checkModel: %s, " + status, initParam.toString());
    // Decides whether the model is checked again after the component download. Sync runs recheck
    // only when the first check failed; async runs recheck whenever the check filled in a
    // component name, even after success. Example: sync with SUCCESS gives false; async with a
    // component name gives true.
    final boolean downloadModelAfter = sync ? status.code != AlmightyAiCode.SUCCESS : !StringUtils.isEmpty(modelInfo.getComponentName());

    final double downloadStart = TimeUtil.nowMs();
    startDownload(downloadModelAfter, initParam, downloadReport, new AlmightyCallbackWait<AlmightyAiStatus>() {
      @Override
      public void onDownload() {
        notifyDownload(getCallback());
      }

      @Override
      public void callback(AlmightyAiStatus result) {
        AlmightyAiReporter.reportFlow(initParam.getModelId(), "Comp", result, sync ? 0 : 1, downloadReport.componentName, downloadReport.downloadComponent, TimeUtil.nowMs() - downloadStart);

        if (downloadModelAfter) {
          // The recheck passes no ModelInfo. On failure it copies the download's subCode so the
          // caller still sees why the component step went wrong.
          AlmightyAiStatus of = AiModelManager.checkModelAndGetSoList(context, initParam, modelSoList, null, false);
          Logger.i(TAG, "after download, checkModel %s %s", taskId, of);
          if (of.code != AlmightyAiCode.SUCCESS) {
            of.subCode = result.subCode;
            finish(taskId, of, getCallback());
            return;
          }
        }

        // Setup only starts once the component step has finished, whatever its status, unless the
        // recheck above already ended the task.
        initSession(context, !sync, initParam, soList, modelSoList, downloadReport, !sync, new AlmightyCallbackWait<AlmightyAiStatus>() {
          @Override
          public void onDownload() {
            notifyDownload(getCallback());
          }

          @Override
          public void callback(AlmightyAiStatus result) {
            if (result.code != AlmightyAiCode.SUCCESS) {
              finish(taskId, result, getCallback());
              return;
            }

            AlmightyAiStatus status = result;
            // Only asynchronous runs create a session after a successful init; sync runs finish
            // with the init status itself.
            if (!sync) {
              double sessionStart = TimeUtil.nowMs();
              status = createSession(context, initParam);
              AlmightyAiReporter.reportFlow(initParam.getModelId(), "Session", status, 1, "", 0, TimeUtil.nowMs() - sessionStart);
            }
            finish(taskId, status, getCallback());
          }
        });
      }
    });
  }

}
