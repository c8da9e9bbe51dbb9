/*
 * Warms up connections to a web host ahead of real requests, either once or through a repeating
 * keep-alive request. A Builder collects the scheme, host, path and retry limit, and the
 * constructor derives the two target URLs and a task id from them. preConnect makes at most one
 * attempt per instance. When keep-alive is supported, it registers with
 * PreConnectionQuickCallManager and schedules a periodic task that sends a QuickCall request to
 * the host and to each of its redirect hosts. Otherwise it hands the base URL and the redirect
 * hosts to the web-fast client on the network pool. Repeated keep-alive failures forbid
 * keep-alive, stop the task and unregister the instance, and cancel, stopKeepAlivePreConnect and
 * resumeKeepAlivePreConnect control that task.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.arch.quickcall.internal.QuickCallBizLogic;
import com.valdanor.pinduoduo.basekit.util.IdUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ad;
import okhttp3.ae;

/**
 * @see <p>
 * web bussinness pre connection optimzation
 * support no keepAlive method and keep Alive method
 * if has preConnect Task, will not request another task
 * <p/>
 */
public class PreConnectQuickCall {

    private static final String TAG = "PreConnectQuickCall";

    /**
     * Only host and scheme are set here, and fastWeb and keepAlive default to false, so preConnect
     * returns FAIL unless the caller also calls fastWeb(true).
     */
    public static Builder ofWeb(String scheme, String host) {
        return new Builder().host(host).scheme(scheme);
    }

    /**
     * Mutable counters for one request chain. Each URL sent in a task run gets a new recorder
     * seeded from hasFailCount and hasSendKeepAliveCount, and retries in that chain share it. With
     * a limit of 2, a seed of 0 and retry enabled, the first failure gives 1, the retry fails and
     * gives 2, and the next call sees 2, which is not below 2, so it forbids keep-alive.
     */
    public static class PreConnectRetryRecorder {
        private int failRetryCount;
        private int sendKeepAliveCount;

        PreConnectRetryRecorder(int failRetryCount, int sendKeepAliveCount) {
            this.failRetryCount = failRetryCount;
            this.sendKeepAliveCount = sendKeepAliveCount;
        }

        public int getFailRetryCount() {
            return failRetryCount;
        }

        public void addFailRetryCount() {
            this.failRetryCount++;
        }

        public int getSendKeepAliveCount() {
            return sendKeepAliveCount;
        }

        public void addSendKeepAliveCount() {
            this.sendKeepAliveCount++;
        }
    }

    /**
     * Outcome codes, each carrying a fixed int from 0 to 4 that getValue returns.
     */
    public enum PreConnectStatus {
        FAIL(0), IGNORE_OF_REPEAT(1), SUC(2), IGNORE_OF_BACKGROUND(3), CANCEL_SELF(4);

        private int value;

        PreConnectStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    //是否启动快速请求
    boolean fastWeb;
    //scheme
    String scheme;
    //域名 HOST
    String host;
    //是否开启 保活模式
    boolean keepAlive;
    //指定path
    String keepAlivePath;
    /**
     * 发保活请求，重试次数
     */
    int retryCountWhenKeepAliveFail = 2;
    //是否已经请求过PreConnection
    private AtomicBoolean callPreConnect = new AtomicBoolean(false);
    //任务执行器
    private ScheduledFuture<?> task;
    //taskId
    private String preConnectTaskId = "";
    //当前尝试失败的次数
    private int hasFailCount = 0;

    //当前keeplive的次数
    private int hasSendKeepAliveCount = 0;
    //禁用keepAlive
    private boolean forbidenKeepAlive = false;
    //no keepalive url
    private String noKeepAliveUrl = "";
    //keepAliveurl
    private String keepAliveUrl = "";
    //上次keeplive时间
    private long lastSendKeepAliveTaskTime;
    //是否已经取消
    private AtomicBoolean isCanceled = new AtomicBoolean(false);

    public PreConnectQuickCall(Builder builder) {
        this.fastWeb = builder.fastWeb;
        this.scheme = builder.scheme;
        this.host = builder.host;
        this.keepAlive = builder.keepAlive;
        this.keepAlivePath = builder.keepAlivePath;
        this.retryCountWhenKeepAliveFail = builder.retryCountWhenKeepAliveFail;
        this.preConnectTaskId = IdUtil.generateId();
        this.noKeepAliveUrl = scheme + "://" + host;
        this.keepAliveUrl = scheme + "://" + host + keepAlivePath;
        Logger.i(TAG, "create PreConnectQuickCall taskId:%s,host:%s,scheme:%s,path:%s, retryCount:%d", preConnectTaskId, host, scheme, keepAlivePath, retryCountWhenKeepAliveFail);
    }


    public String getPreConnectTaskId() {
        return preConnectTaskId;
    }

    public String getNoKeepAliveUrl() {
        return noKeepAliveUrl;
    }

    public long getLastSendKeepAliveTaskTime() {
        return lastSendKeepAliveTaskTime;
    }

    /**
     * The canceled flag is set before the task is stopped, so a task run already in progress skips
     * its sends and resumeKeepAlivePreConnect will not recreate the task. Stop reason 3 is only
     * logged. The instance is unregistered only when both fastWeb and keepAlive are set.
     */
    public void cancel() {
        this.isCanceled.compareAndSet(false, true);
        stopKeepAlivePreConnect(3);
        if (fastWeb && keepAlive) {
            PreConnectionQuickCallManager.getInstance().unregisterPreConnectionCall(this);
        }
    }

    /**
     * The compareAndSet runs first in the condition, so the single attempt is used up even when
     * the scheme or host check then fails. Any later call returns FAIL. With fastWeb false the
     * method also ends in FAIL, without logging.
     */
    public PreConnectStatus preConnect() {
        if (callPreConnect.compareAndSet(false, true) && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && (!TextUtils.isEmpty(host))) {
            if (fastWeb) {
                if (isCanceled.get()) return PreConnectStatus.CANCEL_SELF;
                if (isSupportKeepAlive()) {
                    // If the manager refuses registration, no task is created and IGNORE_OF_REPEAT
                    // is returned. On success, the first keep-alive run waits the manager's
                    // initial delay.
                    boolean sucRegister = PreConnectionQuickCallManager.getInstance().registerPreConnectionCall(this);
                    Logger.i(TAG, "preConnect with keep Alive:%s", keepAlive);
                    if (sucRegister) {
                        createKeepAliveTask(PreConnectionQuickCallManager.getInstance().getInitDelay());
                        return PreConnectStatus.SUC;
                    } else {
                        return PreConnectStatus.IGNORE_OF_REPEAT;
                    }
                } else {
                    Logger.i(TAG, "preConnect:%s", noKeepAliveUrl);
                    // A null client falls through to FAIL.
                    ad client = QuickCallBizLogic.getInstance().getWebfastClient();
                    if (client != null) {
                        createNoKeepAliveTask(client);
                        return PreConnectStatus.SUC;
                    }
                }
            }
        } else {
            // Reached on a repeat call, on a scheme other than http or https (case is ignored), or
            // on an empty host.
            Logger.e(TAG, "fastWeb is false");
        }
        return PreConnectStatus.FAIL;
    }

    /**
     * 停止保活任务
     *
     * @param stopReason 被停止的原因 1：失败次数超限 3：主动取消
     */
    public synchronized void stopKeepAlivePreConnect(int stopReason) {
        if (fastWeb && task != null) {
            task.cancel(true);
            task = null;
            Logger.i(TAG, "stopKeepAlivePreConnect:%d ,preConnectTaskId:%s", stopReason, preConnectTaskId);
        }
    }

    /**
     * 恢复keeplive的 预请求任务
     */
    public synchronized void resumeKeepAlivePreConnect(int delayMills) {

        // Each guard blocks recreation: keep-alive must still be supported, the failure limit must
        // not have forbidden it, no task may exist and the call must not be canceled. Repeated
        // resume calls therefore never stack periodic tasks.
        if (isSupportKeepAlive() && fastWeb && (!forbidenKeepAlive) && task == null && (!isCanceled.get())) {
            createKeepAliveTask(delayMills);
            Logger.i(TAG, "resumeKeepAlivePreConnect preConnectTaskId:%s", preConnectTaskId);
        }
    }


    private boolean isSupportKeepAlive() {
        // Both the builder flag and the A/B switch, default off, must hold. The switch is read on
        // each call.
        return keepAlive && AbTest.instance().isFlowControl("enable_use_keepAlive_preConnect_5970", false);
    }

    /**
     * The task starts after delayMills and then repeats every keep-alive duration from the
     * manager. Each run sends to keepAliveUrl and then to every redirect host with keepAlivePath
     * appended, each send with its own recorder.
     */
    private synchronized void createKeepAliveTask(int delayMills) {
        task = ThreadPoolManager.instance().schedulePeriodic(ThreadBiz.Network, "PreConnectQuickCall#preConnect", new Runnable() {
            @Override
            public void run() {
                sendKeepAliveRequest(keepAliveUrl, new PreConnectRetryRecorder(hasFailCount, hasSendKeepAliveCount));
                //提前取出 redirectHosts
                List<String> redirectHostList = PreConnectionQuickCallManager.getInstance().getRedirectHostList(host);
                if (redirectHostList != null && redirectHostList.size() > 0) {
                    Logger.i(TAG, "preConnectCall get redirectHostList:%s", redirectHostList);
                    for (String redirectHost : redirectHostList) {
                        String redirectUrl = scheme + "://" + redirectHost + keepAlivePath;
                        sendKeepAliveRequest(redirectUrl, new PreConnectRetryRecorder(hasFailCount, hasSendKeepAliveCount));
                    }
                }
            }
        }, delayMills, PreConnectionQuickCallManager.getInstance().getKeepAliveDuration());
        Logger.i(TAG, "createKeepAliveTask preConnectTaskId:%s", preConnectTaskId);
    }

    /**
     * One-shot warm-up. The base URL and each redirect host, with no path, are submitted as
     * separate network-pool jobs whose callbacks only log the elapsed time. The redirect list is
     * read on the calling thread, not inside the jobs.
     */
    private void createNoKeepAliveTask(final ad client) {
        ThreadPoolManager.instance().execute(ThreadBiz.Network, "PreConnectQuickCall#preConnect", new Runnable() {
            @Override
            public void run() {
                // Timing starts inside the job, so the logged cost excludes time spent waiting in
                // the pool queue.
                final long start = SystemClock.elapsedRealtime();
                client.a(noKeepAliveUrl, new ae() {
                    @Override
                    public void preConnectSuccess(okhttp3.a_2 result) {
                        Logger.i(TAG, "preConnect Success:%s , cost:%d", noKeepAliveUrl, SystemClock.elapsedRealtime() - start);
                    }

                    @Override
                    public void preConnectFailed(Throwable e) {
                        Logger.i(TAG, "preConnect failed:%s , cost:%d", noKeepAliveUrl, SystemClock.elapsedRealtime() - start);
                    }
                });
            }
        });
        //提前取出 redirectHosts
        List<String> redirectHostList = PreConnectionQuickCallManager.getInstance().getRedirectHostList(host);
        if (redirectHostList != null && redirectHostList.size() > 0) {
            Logger.i(TAG, "preConnectCall get redirectHostList:%s", redirectHostList);
            for (String redirectHost : redirectHostList) {
                ThreadPoolManager.instance().execute(ThreadBiz.Network, "PreConnectQuickCall#preConnect", new Runnable() {
                    @Override
                    public void run() {
                        final long start = SystemClock.elapsedRealtime();
                        client.a(scheme + "://" + redirectHost, new ae() {
                            @Override
                            public void preConnectSuccess(okhttp3.a_2 result) {
                                Logger.i(TAG, "preConnect Success:%s , cost:%d", noKeepAliveUrl, SystemClock.elapsedRealtime() - start);
                            }

                            @Override
                            public void preConnectFailed(Throwable e) {
                                Logger.i(TAG, "preConnect failed:%s , cost:%d", noKeepAliveUrl, SystemClock.elapsedRealtime() - start);
                            }
                        });

                    }
                });
            }
        }
        Logger.i(TAG, "createNoKeepAliveTask preConnectTaskId:%s", preConnectTaskId);
    }

    private void sendKeepAliveRequest(final String keepAliveUrl, final PreConnectRetryRecorder preConnectRetryRecorder) {
        // The timestamp is updated before the cancel and limit checks, so it changes even when
        // nothing is sent.
        this.lastSendKeepAliveTaskTime = SystemClock.elapsedRealtime();
        int failCount = preConnectRetryRecorder.getFailRetryCount();
        if (!isCanceled.get()) {
            // Below the limit, the send count is bumped and a fastWeb QuickCall is enqueued. A
            // failure bumps the fail count and, if the manager enables retry, resends at once with
            // the same recorder. The chain ends on a response, on retry being disabled, or on
            // reaching the limit.
            if (failCount < retryCountWhenKeepAliveFail) {
                preConnectRetryRecorder.addSendKeepAliveCount();
                Logger.i(TAG, "sendKeepAliveRequest:preConnectTaskId:%s ,sendKeepAliveCount:%d ,failCount:%d ,lastSendKeepAliveTaskTime:%d",
                        preConnectTaskId,
                        preConnectRetryRecorder.getSendKeepAliveCount(),
                        failCount,
                        lastSendKeepAliveTaskTime);
                QuickCall.ofWeb(keepAliveUrl)
                        .fastWeb(true)
                        .build()
                        .enqueue(new QuickCall.Callback<String>() {
                            @Override
                            public void onResponse(Response<String> response) {
                                Logger.i(TAG, "keepAlive preConnectTaskId:%s done", preConnectTaskId);
                            }

                            @Override
                            public void onFailure(IOException e) {
                                preConnectRetryRecorder.addFailRetryCount();
                                Logger.i(TAG, "keepAlive preConnectTaskId:%s fail", preConnectTaskId);
                                //是否 启用fail后重试
                                if (PreConnectionQuickCallManager.getInstance().isEnableRetryWhenFail()) {
                                    sendKeepAliveRequest(keepAliveUrl, preConnectRetryRecorder);
                                } else {
                                    Logger.i(TAG, "keepAlive preConnectTaskId:%s fail ,can not retry", preConnectTaskId);
                                }

                            }
                        });
            } else {
                // At the limit, forbidenKeepAlive is set before the stop, so
                // resumeKeepAlivePreConnect can no longer recreate the task. Unregistering removes
                // the instance from the manager.
                Logger.i(TAG, "preConnectTaskId:%s ,failCount:%d has exceed limit:%d", preConnectTaskId, failCount, retryCountWhenKeepAliveFail);
                //更新状态
                forbidenKeepAlive = true;
                //强停
                stopKeepAlivePreConnect(1);
                //从list中移出
                PreConnectionQuickCallManager.getInstance().unregisterPreConnectionCall(PreConnectQuickCall.this);
                //上报监控数据
                if (AbTest.instance().isFlowControl("ab_enable_report_when_keep_alive_forbiden_5970", false)) {
                    // Report parameters are the URL that failed, the task id, the fail count
                    // reached, the limit and the chain's send count.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("keepAliveUrl", keepAliveUrl);
                    map.put("preConnectTaskId", preConnectTaskId);
                    map.put("failCount", String.valueOf(failCount));
                    map.put("retryCountWhenKeepAliveFail", String.valueOf(retryCountWhenKeepAliveFail));
                    map.put("hasSendKeepAliveCount", String.valueOf(preConnectRetryRecorder.getSendKeepAliveCount()));
                    ITracker.PMMReport().reportError(new ErrorReport.ErrorReportBuilder()
                            .withModule(QcMarmotCode.QcMarmotCode30308.MODULE)
                            .withErrorCode(QcMarmotCode.QcMarmotCode30308.QC_MARMOT_FOR_PRE_CONNTION_FORBIDEN)
                            .putParams(map)
                            .build());

                }
            }

        } else {
            Logger.i(TAG, "send KeepAlive Request but has canceled");
        }
    }


    public static class Builder {
        //启用快速call
        boolean fastWeb;
        //scheme
        String scheme;
        //host
        String host;
        //是否开启 keepAlive 处理
        boolean keepAlive;
        //path
        String keepAlivePath;
        //发送keepAlive 失败后，重试次数。
        int retryCountWhenKeepAliveFail = 2;

        /**
         * 是否保持长连接
         */
        public Builder keepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

        public Builder scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder fastWeb(boolean fastWeb) {
            this.fastWeb = fastWeb;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        /**
         * 长连接的请求地址
         */
        public Builder keepAlivePath(String keepAlivePath) {
            this.keepAlivePath = keepAlivePath;
            return this;
        }

        /**
         * 发 keepaliveRequest 失败后的重试次数
         */
        public Builder retryCountWhenKeepAliveFail(int retryCountWhenKeepAliveFail) {
            this.retryCountWhenKeepAliveFail = retryCountWhenKeepAliveFail;
            return this;
        }

        public PreConnectQuickCall build() {
            return new PreConnectQuickCall(this);
        }
    }

}
