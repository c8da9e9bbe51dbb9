/*
 * Routes native callbacks for request tasks back to Java callbacks. Tasks are kept by id in a
 * static concurrent map. onTaskResponse runs first for a task, creates its PnetSource and loads
 * any initial body; onTaskResponseData then feeds further chunks into that source. Final callbacks
 * are posted to NetworkExecutor, and the task leaves the map on completion or error. Stream tasks
 * get onResponse as soon as onTaskResponse runs, while non-stream tasks get onResponse only once
 * the body is complete.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.DnsResolver;
import com.valdanor.basiccomponent.pnet.jni.struct.StDnsResult;
import com.valdanor.basiccomponent.pnet.jni.struct.StError;
import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;
import com.valdanor.basiccomponent.pnet.jni.struct.StResponse;
import com.valdanor.basiccomponent.pnet.jni.struct.StTaskMetricsData;
import com.valdanor.basiccomponent.pnet.jni.struct.TResponseState;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import okio.Okio;

public class PnetTaskManager {

  /**
   * Volatile so that threads skipping the synchronized block in getInstance see a fully
   * constructed instance.
   */
  private static volatile PnetTaskManager instance;
  /**
   * Static, so one map holds tasks from every PnetClient; ids come from PnetClient's shared
   * counter.
   */
  private static final ConcurrentHashMap<Integer, RequestTask> tasks = new ConcurrentHashMap<>();
  /**
   * Notified after each finished task when it is non-null.
   */
  private PnetTaskListener stateListener = null;


  public static PnetTaskManager getInstance() {
    if (instance == null) {
      synchronized (PnetTaskManager.class) {
        if (instance == null) {
          instance = new PnetTaskManager();
        }
      }
    }
    return instance;
  }

  private PnetTaskManager() {
  }

  public void putTask(int taskId, RequestTask task) {
    Logger.v("PnetTaskManager", "putTask:%d", taskId);
    NullSafeOps.safeConcurrentMapPut(tasks, taskId, task);
  }

  public RequestTask getTask(int taskId) {
    return (RequestTask) NullSafeOps.safeConcurrentMapGet(tasks, taskId);
  }

  public RequestTask removeTask(int taskId) {
    Logger.i("PnetTaskManager", "removeTask:" + taskId);
    return tasks.remove(taskId);
  }

  public void onTaskResponse(
      final int taskId, final StResponse stResponse, int state, final StTaskMetricsData metricsData) {
    Logger.v("PnetTaskManager", "OnTaskResponse:taskId:" + taskId + "  state:" + state);
    if (stResponse == null) {
      Logger.e("PnetTaskManager", "stResponse is null");
      return;
    }
    RequestTask receiverTask = getTask(taskId);
    // Completion can arrive here when native code delivers the whole response at once; otherwise
    // it arrives later through onTaskResponseData.
    boolean isCompleted = state == TResponseState.kRespStateCompleted.value();

    if (receiverTask != null && receiverTask.callback != null) {
      // A fresh source per call, stored on the task so that onTaskResponseData can append to it.
      final PnetSource pnetSource = new PnetSource();
      final RequestTask task = receiverTask;
      task.interceptor = pnetSource;
      // These fields carry the status code and HTTP version forward to the final callback built in
      // onTaskResponseData, which has no stResponse.
      task.retryCount = stResponse.statusCode;
      task.headers = stResponse.headers;
      task.errorMsg = stResponse.httpVersion;

      try {
        pnetSource
            .receive(stResponse.body != null ? stResponse.body : new byte[0], stResponse.body != null ? stResponse.body.length : 0, isCompleted);
      } catch (IOException e) {
        // -75001 marks a failure to load the initial body. Readers then get this exception instead
        // of data.
        pnetSource.fail(new PnetIOException(-75001, e.getMessage()));
      }
      if (task.isSpecial) {
      /*
       * 这里直接进行响应回调，意味着业务方在读取source数据的时候，
       * 可能还有一部分数据并没有填充到PnetSource当中去，因此需要在调用cap.read时，需要关注PnetSource的finished属性
       * 如果finished=false，且cap的缓冲区本身没有读取到数据，则要阻塞等待数据填入，避免过早EOF的发生
       */
        NetworkExecutor.getExecutor().execute(ThreadBiz.Network, "PnetTaskManager#OnTaskResponse1", new Runnable() {
          @Override
          public void run() {
            // Registering this thread makes reads from inside onResponse throw, so the callback
            // must read on another thread.
            task.interceptor.setReaderThreadId(Thread.currentThread().getId());
            ((PnetStreamCallback) task.callback).onResponse(taskId, new PnetResponseInfo(task.request,
                    stResponse.statusCode, stResponse.headers,
                    Okio.buffer(task.interceptor), task.errorMsg), metricsData);
          }
        });
      }
      if (isCompleted) {
        // The native end time is recorded now, while the callback time is set inside the Runnable,
        // so their difference covers the executor delay.
        final RequestDetailModel requestReportModel = (metricsData != null && task != null)
            ? task.request.getRequestDetailModel() : null;
        if (requestReportModel != null) {
          requestReportModel.vPNNativeEndTs = metricsData.nativeEndTs;
        }
        // The Runnable captures task directly, so it still works after the removeTask below, which
        // can run before the Runnable executes.
        NetworkExecutor.getExecutor().execute(ThreadBiz.Network, "PnetTaskManager#OnTaskResponse2", new Runnable() {
          @Override
          public void run() {
            if (requestReportModel != null) {
              requestReportModel.vPNCallbackTs = System.currentTimeMillis();
            }
            if (task.isSpecial) {
              ((PnetStreamCallback) task.callback).onComplete(taskId, metricsData);
            } else {
              ((PnetResponseCallback) task.callback).onResponse(taskId,
                      new PnetResponseInfo(task.request, task.retryCount, task.headers,
                              Okio.buffer(task.interceptor), task.errorMsg), metricsData);
            }
            if (stateListener != null) {
              stateListener.onTaskFinished(
                      taskId,
                      task.retryCount,
                      task.request.getUrl(),
                      metricsData,
                      task.request.getExtraDatas());
            }
          }
        });
      }

      // A task stays registered until completion so that onTaskResponseData can find it and its
      // source.
      if (isCompleted) {
        removeTask(taskId);
      }
    } else {
      Logger.e("PnetTaskManager", "task is null or callback is null!");
    }
  }

  public void onTaskResponseData(
      final int taskId, byte[] data, int i, final StTaskMetricsData metricsData) {
    Logger.v("PnetTaskManager", "OnTaskResponseData:taskId:" + taskId + "  state:" + i);
    final RequestTask task = getTask(taskId);
    byte[] byteDatas = data;
    if (byteDatas == null) {
      byteDatas = new byte[0];
    }
    boolean isCompleted = i == TResponseState.kRespStateCompleted.value();
    // Without a source the data is dropped and only logged, but the task is still removed if this
    // call completes it.
    if (task != null && task.interceptor != null) {
      try {
        task.interceptor.receive(byteDatas, byteDatas.length, isCompleted);
      } catch (IOException e) {
        // -75002 marks a failure to append, for example data arriving after an earlier call
        // already passed the finished state.
        task.interceptor.fail(new PnetIOException(-75002, "" + e.getMessage()));
      }
      if (isCompleted) {
        final RequestDetailModel requestReportModel = (metricsData != null && task != null
            && task.request != null) ? task.request.getRequestDetailModel() : null;
        if (requestReportModel != null) {
          requestReportModel.vPNNativeEndTs = metricsData.nativeEndTs;
        }
        NetworkExecutor.getExecutor().execute(ThreadBiz.Network, "PnetTaskManager#OnTaskResponseData", new Runnable() {
          @Override
          public void run() {
            if (requestReportModel != null) {
              requestReportModel.vPNCallbackTs = System.currentTimeMillis();
            }
            // Here the callback null check is inside the Runnable; onTaskResponse checks it before
            // posting.
            if (task.callback != null) {
              if (task.isSpecial) {
                ((PnetStreamCallback) task.callback).onComplete(taskId, metricsData);
              } else {
                ((PnetResponseCallback) task.callback).onResponse(taskId, new PnetResponseInfo(task.request, task.retryCount, task.headers,
                        Okio.buffer(task.interceptor), task.errorMsg), metricsData);
              }
              if (stateListener != null) {
                stateListener.onTaskFinished(taskId, task.retryCount,
                        task.request.getUrl(), metricsData, task.request.getExtraDatas());
              }
            } else {
              Logger.e("PnetTaskManager", "taskId:%d ,task.callback is null", taskId);
            }
          }
        });
      }
    } else {
      Logger.e("PnetTaskManager", "task is null or pnetSource is null!");
    }
    if (isCompleted) {
      removeTask(taskId);
    }
  }

  /**
   * Runs on the calling thread, not the executor, and removes the task at the end whether or not
   * it was found.
   */
  public void onTaskError(final int taskId, final StError stError,
      final StTaskMetricsData metricsData) {
    RequestDetailModel requestReportModel = null;
    final RequestTask task = getTask(taskId);
    requestReportModel = (metricsData != null && task != null)
        ? task.request.getRequestDetailModel() : null;
    if (requestReportModel != null) {
      requestReportModel.vPNNativeEndTs = metricsData.nativeEndTs;
    }
    if (task != null) {
      // For a stream task with a source, the error goes into the source, so a blocked reader
      // throws it with the native code (or -1). The callback then gets onComplete, not onError.
      if (task.isSpecial) {
        if (task.interceptor != null) {
          task.interceptor.fail(new PnetIOException(stError != null ? stError.code : -1,
              stError != null ? stError.msg : "OnTaskError defaultMsg"));
          if (task.callback != null) {
            if (requestReportModel != null) {
              requestReportModel.vPNCallbackTs = System.currentTimeMillis();
            }
            ((PnetStreamCallback) task.callback).onComplete(taskId, metricsData);
          }
        } else if (task.callback != null) {
          if (requestReportModel != null) {
            requestReportModel.vPNCallbackTs = System.currentTimeMillis();
          }
          // A stream task with no source gets onError, like a non-stream task.
          task.callback.onError(taskId, stError, metricsData);
        }
      } else {
        if (task.interceptor != null) {
          try {
            // Closing makes any pending read throw -75003. Exceptions from close are logged and
            // swallowed so that onError still runs.
            task.interceptor.close();
          } catch (Throwable e) {
            Logger.e("PnetTaskManager", "OnTaskError:%s", NullSafeOps.safeThrowableMessage(e));
          }
        }
        if (task.callback != null) {
          if (requestReportModel != null) {
            requestReportModel.vPNCallbackTs = System.currentTimeMillis();
          }
          task.callback.onError(taskId, stError, metricsData);
        }
      }
      if (stateListener != null) {
        stateListener
            .onTaskFinished(taskId, stError != null ? stError.code : -1,
                task.request.getUrl(), metricsData, task.request.getExtraDatas());
      }
    } else {
      Logger.e("PnetTaskManager", "task is null");
    }
    removeTask(taskId);
  }

  /**
   * Unknown tasks, or tasks with no callback, default to allowing a retry.
   */
  public boolean shouldRetryTask(int taskId, StResponse stResponse, StRequest retryRequest) {
    RequestTask task = getTask(taskId);
    if (task != null && task.callback != null) {
      return task.callback.shouldRetry(taskId, task.request, stResponse, retryRequest);
    } else {
      return true;
    }

  }

  /**
   * Returns null when either the resolver or the host is null. Otherwise it passes the task's
   * extra data (or null if the task or its request is missing) together with the id.
   */
  public StDnsResult resolveHost(int taskId, DnsResolver dnsResolver, String host, int type,
      int timeout) {
    if (dnsResolver != null && host != null) {
      RequestTask task = getTask(taskId);
      return dnsResolver.GetHostByName(host, type, timeout, ((task != null && task.request != null)
          ? task.request.getExtraDatas() : null), taskId);
    }
    return null;
  }

  public interface PnetTaskListener {

    void onTaskFinished(int taskId, int statusCode, String url,
        StTaskMetricsData metricsData, HashMap<String, Object> extraDatas);
  }
}
