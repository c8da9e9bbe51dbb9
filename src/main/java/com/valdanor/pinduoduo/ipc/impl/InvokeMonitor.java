/*
 * Turns the overridden invoker callbacks into metric reports and handled-crash reports. Each
 * callback submits a ReportBuilder lambda under a numeric event ID, and buildBaseReport or
 * buildTaskReport adds the shared tags: module ID, processes, foreground flag and experiment name.
 * Sampling rates and the payload-size threshold are read once in the constructor. Payload sizes
 * are measured by serializing into a Parcel on a shared background handler, and only oversized
 * payloads are reported. Exceptions pass through reportThrowable, which forwards them to
 * CrashPlugin only when an AB flow-control switch allows it.
 */
package com.valdanor.pinduoduo.ipc.impl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import cc.dorteza.ipcinvoker.j_2;
import cc.dorteza.ipcinvoker.k_2;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.ipc.monitor.MonitorUtil;
import com.valdanor.pinduoduo.ipc.monitor.report.ReportBuilder;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.HashMap;
import java.util.Map;

public class InvokeMonitor implements cc.dorteza.ipcinvoker.f.b_2 {
    /**
     * Experiment name copied into the exp tag of every report this class builds.
     */
    private final String experiment;
    private final int invokeReportSampling;
    private final int dataSizeReportSampling;
    private final int dataSizeThreshold;

    /**
     * Shared BS handler that runs the Parcel-based size measurements off the calling thread.
     */
    private final PddHandler handler;

    public InvokeMonitor(String experiment) {
        this.experiment = experiment;
        Configuration configuration = Configuration.getInstance();
        // These values are stored in final fields, so configuration changes after construction do
        // not affect this instance.
        invokeReportSampling = NumberUtils2.parseInt(configuration.getConfiguration("ipcinvoker.invoke_report_sampling", null), 200);
        dataSizeReportSampling = NumberUtils2.parseInt(configuration.getConfiguration("ipcinvoker.task_data_size_report_sampling_v1", null), 10);
        dataSizeThreshold = NumberUtils2.parseInt(configuration.getConfiguration("ipcinvoker.task_data_size_threshold", null), 102400);
        handler = HandlerBuilder.shareHandler(ThreadBiz.BS);
    }

    @Override
    /*****************
     * Init
     ****************/
    public void a(String callerProcess, long costTime) {
        // Init end is always reported; there is no sampling check on this path.
        ReportBuilder.submit(10679L, builder -> reportInitEnd(callerProcess, costTime, builder));
    }

    private void reportInitEnd(String process, long costTime, ReportBuilder builder) {
        builder.putTag("moduleId", "onInitEnd")
                .putTag("process", process)
                .putTag("isForeground", MonitorUtil.boolToString(cc.dorteza.ipcinvoker.k.a_2.a()))
                .putTag("exp", experiment)
                .putLong("costTime", costTime)
                .report();
    }

    @Override
    /*****************
     * Invoke
     ****************/
    public boolean b(String currProcess, k_2 task, boolean oneWay) {
        // Returns false without reporting when this call is not sampled, and true after submitting
        // the begin report.
        if (!ReportBuilder.isSampled(invokeReportSampling)) {
            return false;
        }

        ReportBuilder.submit(10679L, builder -> reportInvokeBegin(task, oneWay, builder));
        return true;
    }

    @Override
    public void c(String currProcess, k_2 task, boolean oneWay) {
        // Unlike b, this path has no sampling check, so every end callback is submitted.
        ReportBuilder.submit(10679L, builder -> reportInvokeEnd(task, oneWay, builder));
    }

    private void reportInvokeBegin(k_2 task, boolean oneWay, ReportBuilder builder) {
        buildTaskReport(builder, "onInvokeBegin", task, oneWay).putLong("originCount", 1L).report();
    }

    private void reportInvokeEnd(k_2 task, boolean oneWay, ReportBuilder builder) {
        buildTaskReport(builder, "onInvokeEnd", task, oneWay).putLong("originCount", 1L).report();
    }

    @Override
    /*****************
     * Data Size
     ****************/
    public void d(k_2 task, Bundle data) {
        // Request data is tagged as type 1 and results in e as type 2. Both reach
        // reportDataTooLarge only when the size is at or over the threshold.
        calculateDataSizeAsync(task, data, 1);
    }

    @Override
    public void e(k_2 task, Parcelable result) {
        calculateDataSizeAsync(task, result, 2);
    }

    @Override
    public void f(final k_2 task, final Bundle data, final Parcelable result) {
        // Measures data and result together in one background job. Unlike calculateDataSizeAsync,
        // it does not skip null arguments.
        if (!ReportBuilder.isSampled(dataSizeReportSampling)) {
            return;
        }

        handler.post("IPCInvoker#calculateDataSize", () -> checkDataSize(data, result, task));
    }

    private void calculateDataSizeAsync(k_2 task, Parcelable data, int type) {
        // A null payload or an unsampled call returns here without posting anything.
        if (data != null && ReportBuilder.isSampled(dataSizeReportSampling)) {
            this.handler.post("IPCInvoker#calculateDataSize", () -> calculateParcelableSize(data, task, type));
        }
    }

    private void calculateParcelableSize(Parcelable data, k_2 task, int type) {
        try {
            // The payload is written to a fresh Parcel only to read its serialized byte size, and
            // the Parcel is recycled before any reporting.
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(data, 0);
            int dataSize = parcel.dataSize();
            parcel.recycle();

            // Example: with a threshold of 102400, a 150000-byte payload is logged and reported,
            // and a 90000-byte payload is ignored.
            if (dataSize >= this.dataSizeThreshold) {
                cc.dorteza.ipcinvoker.k.d.d(
                        "IPC.IPCInvokerMonitoringImpl",
                        "dataSize:%d is large than %dByte, task:%s",
                        dataSize,
                        this.dataSizeThreshold,
                        task.f
                );

                // Goes through buildTaskReport with async set to true. The type (1 or 2) becomes
                // subType.
                ReportBuilder.submit(10952L, (builder) -> reportDataTooLarge(task, type, dataSize, builder));
            }
        } catch (Throwable e) {
            reportThrowable(e, "ab_ipcinvoker_data_size_exception_sampling_6110", false);
        }
    }

    private void checkDataSize(Bundle data, Parcelable result, k_2 task) {
        try {
            // Data and result are measured in separate Parcels so that each size is known on its
            // own.
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(data);
            int dataSize = parcel.dataSize();
            parcel.recycle();

            parcel = Parcel.obtain();
            parcel.writeParcelable(result, 0);
            int resultSize = parcel.dataSize();
            parcel.recycle();

            // Example with threshold 102400: data of 150000 and a result of 2000 give subType 4.
            // If both are over, subType is 4|8 = 12.
            if (dataSize > this.dataSizeThreshold || resultSize > this.dataSizeThreshold) {
                // The builder is created and reported directly on this background thread rather
                // than through submit.
                ReportBuilder builder = ReportBuilder.create(10952L);
                int subType = 0;
                if (dataSize >= this.dataSizeThreshold) {
                    builder.putLong("dataSize", dataSize);
                    subType |= 4;
                }
                if (resultSize >= this.dataSizeThreshold) {
                    subType |= 8;
                    builder.putLong("resultSize", resultSize);
                }

                cc.dorteza.ipcinvoker.k.d.d(
                        "IPC.IPCInvokerMonitoringImpl",
                        "calculateDataSize, dataSize:%d or resultData:%d is large than %dByte, task:%s",
                        dataSize,
                        resultSize,
                        this.dataSizeThreshold,
                        task.f
                );

                // Passes async as false, unlike reportDataTooLarge, which passes true.
                buildTaskReport(builder, "dataTooLarge", task, false)
                        .putTag("subType", "" + subType)
                        .report();
            }
        } catch (Throwable e) {
            reportThrowable(e, "ab_ipcinvoker_data_size_exception_sampling_6110", false);
        }
    }

    private void reportDataTooLarge(k_2 task, int type, int dataSize, ReportBuilder builder) {
        buildTaskReport(builder, "dataTooLarge", task, true)
                .putTag("subType", "" + type)
                .putLong("dataSize", dataSize)
                .report();
    }

    @Override
    /*****************
     * Bind Service
     ****************/
    public void g(String service, boolean isConnected, long aliveTime) {
        ReportBuilder.submit(10557L, builder -> reportServiceConnectStatus(service, isConnected, aliveTime, builder));
    }

    private void reportServiceConnectStatus(String service, boolean isConnected, long aliveTime, ReportBuilder builder) {
        // j_2.f() fills invokeProcess and the service name fills execProcess.
        buildBaseReport(builder, "onServiceConnectStatusChanged", service, j_2.f())
                .putTag("connected", MonitorUtil.boolToString(isConnected))
                .putLong("aliveTime", aliveTime)
                .report();
    }

    @Override
    public boolean h(String service, cc.dorteza.ipcinvoker.f.b_2.a_2 bindInfo) {
        ReportBuilder.submit(10557L, builder -> reportBeforeBindService(service, bindInfo, builder));
        // Always returns true after submitting the report.
        return true;
    }

    private void reportBeforeBindService(String service, a_2 bindInfo, ReportBuilder builder) {
        buildBaseReport(builder, "beforeBindService", service, j_2.f())
                .putTag("taskClass", bindInfo.e("taskClass", null))
                .report();
    }

    @Override
    public void i(String service, cc.dorteza.ipcinvoker.f.b_2.a_2 bindInfo) {
        ReportBuilder.submit(10557L, builder -> reportOnBindService(bindInfo, service, builder));
    }

    private void reportOnBindService(a_2 bindInfo, String service, ReportBuilder builder) {
        long currentTime = System.currentTimeMillis();
        // Without a c_t value the default is now, which gives an interval of 0 and
        // isRestartService "0". Example: a c_t value 90000 ms in the past gives 90000 > 60000, so
        // the tag is "1".
        long connectInterval = currentTime - bindInfo.g("c_t", currentTime);

        // Unlike the other bind reports, invokeProcess and taskClass come from the bindInfo keys
        // c_p and c_tc.
        buildBaseReport(builder, "onBindService", service, bindInfo.e("c_p", null))
                .putTag("taskClass", bindInfo.e("c_tc", null))
                .putTag("isRestartService", MonitorUtil.boolToString(connectInterval > 60000L))
                .putTag("startProcessComponent", cc.dorteza.ipcinvoker.k.a_2.b())
                .report();
    }

    @Override
    public void j(String service, boolean isConnected, long costTime, cc.dorteza.ipcinvoker.f.b_2.a_2 bindInfo) {
        ReportBuilder.submit(10557L, builder -> reportAfterBindService(service, bindInfo, isConnected, costTime, builder));
    }

    private void reportAfterBindService(String service, a_2 bindInfo, boolean isConnected, long costTime, ReportBuilder builder) {
        buildBaseReport(builder, "afterBindService", service, j_2.f())
                .putTag("taskClass", bindInfo.e("taskClass", null))
                .putTag("success", MonitorUtil.boolToString(isConnected))
                .putLong("costTime", costTime)
                .report();
    }

    @Override
    /*****************
     * Error
     ****************/
    public void k(final String tag, final String msg, final Exception e, final a_2 info) {
        // Each exception produces a metric event and also, if the AB switch allows, a
        // handled-crash report.
        ReportBuilder.submit(10557L, builder -> reportExceptionOccur(info, tag, msg, e, builder));

        reportThrowable(e, "ab_ipcinvoker_monitoring_exception_sampling_5690", false);
    }

    @Override
    public void l(final String tag, final String msg, final a_2 info) {
        // Errors without an exception produce only the event and never go to crash reporting.
        ReportBuilder.submit(10952L, (builder) -> reportErrorOccur(info, tag, msg, builder));
    }

    @Override
    public void m(String tag, String msg, Exception e, a_2 info) {
        // Produces no metric event. This is the only reportThrowable call that passes exp as true.
        reportThrowable(e, "ab_ipcinvoker_report_exception_sampling_5910", true);
    }

    @Override
    public void n(final String method, final String service, final String serializedTask, final boolean strongChecking) {
        // Strong-checking failures are not reported; only non-strong ones are submitted.
        if (strongChecking) {
            return;
        }

        ReportBuilder.submit(70188L, (builder) -> reportRegisterError(service, method, serializedTask, builder));
    }

    private void reportRegisterError(String broadcastFilter, String method, String serializedTask, ReportBuilder builder) {
        // By buildBaseReport's argument order, the service fills execProcess and the method name
        // fills invokeProcess.
        buildBaseReport(builder, "onEventError", broadcastFilter, method)
                .putTag("event", serializedTask)
                .putTag("msg", "register error")
                .report();
    }

    private void reportErrorOccur(a_2 info, String atClass, String errMessage, ReportBuilder builder) {
        // Only the String-valued entries of info.h() become tags; a null info adds none.
        if (info != null) {
            builder.putTags(toStringMap(info.h()));
        }
        builder.putTag("moduleId", "onErrorOccur")
                .putTag("tag", atClass)
                .putTag("msg", errMessage)
                .putTag("process", j_2.f())
                .putTag("isForeground", MonitorUtil.boolToString(cc.dorteza.ipcinvoker.k.a_2.a()))
                .putTag("exp", experiment)
                .report();
    }

    private void reportExceptionOccur(a_2 info, String atClass, String errMessage, Exception caught, ReportBuilder builder) {
        if (info != null) {
            // With a task, the class and both process tags come from the task. Without one, only
            // the value under the process key is tagged.
            k_2 task = info.b();
            if (task != null) {
                builder.putString("taskClass", task.f);
                builder.putTag("invokeProcess", task.b);
                builder.putTag("execProcess", task.c);
            } else {
                builder.putTag("process", info.f("process", null));
            }
            // Attaches the whole info.h() map as params, not just its String entries as
            // reportErrorOccur does.
            builder.putParams(info.h());
        }
        builder.putTag("moduleId", "onExceptionOccur")
                .putTag("tag", atClass)
                .putTag("msg", errMessage)
                .putTag("isForeground", MonitorUtil.boolToString(cc.dorteza.ipcinvoker.k.a_2.a()))
                .putTag("exp", experiment)
                .putString("exception", NullSafeOps.safeExceptionMessage(caught))
                .putString("exceptionClass", caught.getClass().getName())
                .report();
    }

    /**
     * Example: {a="x", b=5} yields {a="x"}. A null or empty input yields an empty map, never null.
     */
    private static Map<String, String> toStringMap(Map<String, Object> paramsMap) {
        Map<String, String> result = new HashMap<>();
        if (paramsMap != null && NullSafeOps.safeMapSize(paramsMap) > 0) {
            for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
                if (entry.getValue() instanceof String) {
                    NullSafeOps.safeMapPut(result, entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return result;
    }

    private static void reportThrowable(Throwable throwable, String ab, boolean exp) {
        // Sends the throwable to CrashPlugin only when the named AB switch passes flow control for
        // the given exp flag.
        if (AbTest.instance().isFlowControl(ab, exp)) {
            CrashPlugin.getInstance().reportHandled(throwable);
        }
    }

    /**
     * The third argument becomes execProcess and the fourth becomes invokeProcess, so callers must
     * pass them in that order.
     */
    ReportBuilder buildBaseReport(ReportBuilder builder, String moduleId, String process, String invokeProcess) {
        return builder.putTag("moduleId", moduleId)
                .putTag("execProcess", process)
                .putTag("invokeProcess", invokeProcess)
                .putTag("isForeground", MonitorUtil.boolToString(cc.dorteza.ipcinvoker.k.a_2.a()))
                .putTag("exp", experiment);
    }

    /**
     * Shared by the invoke and data-size reports. execProcess comes from task.c and invokeProcess
     * from task.b, and every param of task.g.h() is attached.
     */
    ReportBuilder buildTaskReport(ReportBuilder builder, String moduleId, k_2 task, boolean async) {
        return builder.putTag("moduleId", moduleId)
                .putTag("execProcess", task.c)
                .putTag("invokeProcess", task.b)
                .putTag("isForeground", MonitorUtil.boolToString(cc.dorteza.ipcinvoker.k.a_2.a()))
                .putTag("taskClass", task.f)
                .putTag("isAsyncTask", MonitorUtil.boolToString(async))
                .putTag("exp", experiment)
                .putParams(task.g.h());
    }
}
