/*
 * Static entry points that pass networking events on to Java handlers. Listener reports go to
 * PnetListenerHolder's default listener, per-task events to PnetTaskManager, alternative-service
 * records to AltSvcStore, and pre-connect results to PreConnectManager. Every method catches any
 * Throwable and logs its message under the PnetC2Java tag, so no exception leaves these methods,
 * and the two value-returning ones fall back to a fixed answer. MetricsReport, OnForceStopHttp3
 * and OnPreConnectFinished only schedule work on a background executor and return at once; the
 * rest run the handler on the calling thread.
 */
package com.valdanor.basiccomponent.pnet.jni;

import com.valdanor.basiccomponent.pnet.AltSvcStore;
import com.valdanor.basiccomponent.pnet.NetworkExecutor;
import com.valdanor.basiccomponent.pnet.PnetListenerHolder;
import com.valdanor.basiccomponent.pnet.PnetTaskManager;
import com.valdanor.basiccomponent.pnet.PreConnectManager;
import com.valdanor.basiccomponent.pnet.jni.struct.DnsResolver;
import com.valdanor.basiccomponent.pnet.jni.struct.StAltSvc;
import com.valdanor.basiccomponent.pnet.jni.struct.StConnectProfile;
import com.valdanor.basiccomponent.pnet.jni.struct.StDnsResult;
import com.valdanor.basiccomponent.pnet.jni.struct.StError;
import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;
import com.valdanor.basiccomponent.pnet.jni.struct.StResponse;
import com.valdanor.basiccomponent.pnet.jni.struct.StTaskMetricsData;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;

class C2Java {
    private static final String TAG = "PnetC2Java";

    /**
     * The lambda captures the maps by reference, so the listener sees them as they are when the
     * task runs. The catch covers only the scheduling, not an exception the listener throws later.
     */
    static void MetricsReport(final int taskId, final HashMap<String, String> streamProfile, final HashMap<String, String> profile, final HashMap<String, Long> metricsData) {
        try {
            NetworkExecutor.getInstance().execute(ThreadBiz.Network, "PnetC2Java#MetricsReport", () -> {
                PnetListenerHolder.getDefaultListener().onMetricsReport(taskId, streamProfile, profile, metricsData);
            });
        } catch (Throwable e) {
            Logger.e(TAG, "MetricsReport:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    static void ErrorReport(final int type, final int code, final String msg, final HashMap<String, String> metricsData) {
        try {
            PnetListenerHolder.getDefaultListener().onErrorReport(type, code, msg, metricsData);
        } catch (Throwable e) {
            Logger.e(TAG, "ErrorReport:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    static void ConnectReport(StConnectProfile profile) {
        try {
            PnetListenerHolder.getDefaultListener().onConnectReport(profile);
        } catch (Throwable e) {
            Logger.e(TAG, "ConnectReport:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * Per-task callbacks identify the task only by taskId and leave it to PnetTaskManager to
     * resolve.
     */
    static void OnTaskError(int taskId, final StError error, final StTaskMetricsData data) {
        try {
            PnetTaskManager.getInstance().onTaskError(taskId, error, data);
        } catch (Throwable e) {
            Logger.e(TAG, "OnTaskError:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * length travels with the array, so the valid byte count is not taken from responseData.length
     * here.
     */
    static void OnTaskResponseData(int taskId, byte[] responseData, int length, final StTaskMetricsData data) {
        try {
            PnetTaskManager.getInstance().onTaskResponseData(taskId, responseData, length, data);
        } catch (Throwable e) {
            Logger.e(TAG, "OnTaskResponseData:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    static void OnTaskResponse(int taskId, final StResponse response, int lastErrorCode, final StTaskMetricsData taskStMetricsData) {
        try {
            PnetTaskManager.getInstance().onTaskResponse(taskId, response, lastErrorCode, taskStMetricsData);
        } catch (Throwable e) {
            Logger.e(TAG, "OnTaskResponse:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * If the task manager throws, the answer is true; otherwise its return value passes through
     * unchanged.
     */
    static boolean OnTaskRedirect(int taskId, StResponse response, StRequest request) {
        try {
            return PnetTaskManager.getInstance().onTaskRedirect(taskId, response, request);
        } catch (Throwable e) {
            Logger.e(TAG, "OnTaskRedirect:%s", NullSafeOps.safeThrowableMessage(e));
        }
        return true;
    }

    /**
     * A null resolver is ignored without logging, and exceptions from Cancel are logged and
     * dropped.
     */
    static void OnDnsResolverCancel(final DnsResolver dnsResolver, final int taskId) {
        if (dnsResolver == null) {
            return;
        }
        try {
            dnsResolver.Cancel(taskId);
        } catch (Throwable e) {
            Logger.e(TAG, "OnDnsResolverCancel:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * Returns the task manager's result, or null when it throws, so callers must accept a null
     * result.
     */
    static StDnsResult OnTaskGetHostByName(int taskId, DnsResolver dnsResolver, final String host, final int type, final int extra) {
        try {
            return PnetTaskManager.getInstance().onTaskGetHostByName(taskId, dnsResolver, host, type, extra);
        } catch (Throwable e) {
            Logger.e(TAG, "OnGetHostByName:%s", NullSafeOps.safeThrowableMessage(e));
        }
        return null;
    }

    /**
     * Stored synchronously under connectKey; the list object itself is handed on, not copied here.
     */
    static void OnSaveAltSvc(final String connectKey, final ArrayList<StAltSvc> arraySvcList) {
        try {
            AltSvcStore.getInstance().saveAltSvc(connectKey, arraySvcList);
        } catch (Throwable e) {
            Logger.e(TAG, "OnSaveAltSvc:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    static void OnForceStopHttp3(final String host, final String from, final boolean clear) {
        try {
            NetworkExecutor.getInstance().execute(ThreadBiz.Network, "PnetC2Java#OnForceStopHttp3", () -> {
                PnetListenerHolder.getDefaultListener().onForceStopHttp3(host, from, clear);
            });
        } catch (Throwable e) {
            Logger.e(TAG, "OnForceStopHttp3:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * Scheduled as an io task on ThreadPool rather than on NetworkExecutor, unlike the other two
     * deferred callbacks.
     */
    static void OnPreConnectFinished(final int parentTaskId, final int preconnectTaskId, final int errorCode) {
        try {
            ThreadPool.getInstance().ioTask(ThreadBiz.Network, "PnetC2Java#OnPreConnectFinished", () -> {
                PreConnectManager.getInstance().onPreConnectFinished(parentTaskId, preconnectTaskId, errorCode);
            });
        } catch (Throwable e) {
            Logger.e(TAG, "OnPreConnectFinished:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }
}
