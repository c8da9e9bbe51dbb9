/*
 * Detector that holds at most one AiSession and serializes all work around it. Init requests go
 * from initSession through initAsync to initInternal on an IO thread. While one model id is
 * loading, callers with the same id join the waiters set, and notifyWaiters posts the result to
 * each of them and clears initializing. Inference and data get/set run on a lazily built queue,
 * and session access locks on the detector instance. SyncExecutor takes that same lock. release
 * cancels handles, clears the queue and destroys the session. When both locks are held, the
 * detector lock is taken before waiters.
 */
package com.valdanor.almighty.impl.detector;

import android.app.Activity;
import android.content.Context;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiResponse;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.AlmightyCallbackWait;
import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.client.queue.LimitedQueueExecutor;
import com.valdanor.almighty.client.queue.TaskQueue;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.core.AlmightyEnv;
import com.valdanor.almighty.ai.download.AiBaseTask;
import com.valdanor.almighty.ai.download.AiModelManager;
import com.valdanor.almighty.report3.AlmightyAiReporter;
import com.valdanor.almighty.session.service.AiSessionService;
import com.valdanor.almighty.inference.AiSession;
import com.valdanor.almighty.tensor.TensorSessionImpl;
import com.valdanor.almighty.service.inference.AiDetector;
import com.valdanor.almighty.service.inference.AiEngine;
import com.valdanor.almighty.service.inference.data.AiData;
import com.valdanor.almighty.service.input.AlmightyAiInput;
import com.valdanor.almighty.service.api.AlmightyInputProvider;
import com.valdanor.almighty.service.inference.session.SessionInitParam;
import com.valdanor.almighty.service.inference.session.TrimConfig;
import com.valdanor.almighty.util.StringUtils;
import com.valdanor.almighty.util.TimeUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class CommonAiDetector extends AiDetector {
// 日志TAG
    private static final String TAG = "Almighty.AlmightyCommonAiDetector";
    /**
     * Created lazily by getTaskRunner under the waiters lock, so only one queue is ever built.
     */
    protected TaskQueue taskRunner;
    // 异步回调列表
    protected final Set<AlmightyCallbackWait<AlmightyAiStatus>> waiters = new HashSet<>();
    // 同步任务执行器
    protected final SyncExecutor ioExecutor = new SyncExecutor();
    protected final AiSessionService sessionManager = new AiSessionService();
    /**
     * Model id of the session being initialized or loaded; initInternal restores it when a
     * conflicting request is rejected.
     */
    protected volatile String sessionName;
    /**
     * Set when initInternal claims an init and cleared by notifyWaiters or releaseSessions, always
     * under the waiters lock.
     */
    protected volatile boolean initializing;
    protected volatile AiSession aiSession;
    /**
     * The three handles are cancelled and nulled by releaseSessions.
     */
    protected volatile AiSessionService.SessionHandle initTask;
    protected volatile AiSessionService.SessionHandle warmupTask;
    protected volatile AiSessionService.SessionHandle downloadTask;

    @Override
    public String getModelName() {
        // Derived from the current session's name, which is null when no session exists.
        return AiModelManager.modelNameOf(getSessionInfo());
    }

    @Override
    public void run2(AlmightyAiInput input, final AlmightyCallback<AlmightyInputProvider> callback) {
        // 执行推理任务
        runTask(new Runnable() {
            @Override
            public void run() {
                AlmightyInputProvider ouput;
                try {
                    // 同步执行推理
                    ouput = detectSync(input);
                } catch (Throwable e) {
                    Logger.w(TAG, "detect", e);
                    // 出现异常时返回默认结果
                    ouput = TensorSessionImpl.DEFAULT;
                }
                callback.callback(ouput);
            }
        }, "Almighty#AiRun");
    }

    @Override
    public void detect(final String id, final AiData data, final AlmightyCallback<AlmightyAiStatus> callback) {
        // setData接口
        runTask(() -> storeData(callback, id, data), "Almighty#AiSetData");
    }

    @Override
    public void queryData(final String id, final AlmightyCallback<AlmightyAiResponse<AiData>> callback) {
        // getData接口
        runTask(() -> fetchData(callback, id), "Almighty#AiGetData");
    }

    @Override
    public ExecutorService getExecutor() {
        return ioExecutor;
    }

    @Override
    protected boolean bindImpl(String id, Class<? extends AiEngine> jni) {
        // jni绑定
        return AiModelManager.registerAiJni(id, jni);
    }

    @Override
    public void startSession(final Context context, final SessionInitParam session, final AlmightyCallback<AlmightyAiStatus> callback) {
        // The download is timed from here, and event 8 is reported after the caller's callback,
        // which may be null.
        final double startTime = TimeUtil.getElapsedMillis();
        final AlmightyCallback<AlmightyAiStatus> inner = new AlmightyCallback<AlmightyAiStatus>() {
            @Override
            public void callback(AlmightyAiStatus result) {
                float time = (float) (TimeUtil.getElapsedMillis() - startTime);
                // 任务执行结果回调
                if (callback != null) {
                    callback.callback(result);
                }

                AlmightyAiReporter.reportDetection(8, session.getModelId(), result, time);
            }
        };
        downloadModels(context, session, session.getTags(), inner);
    }

    private TaskQueue getTaskRunner() {
        // Locking on waiters makes concurrent first calls share one LimitedQueueExecutor.
        synchronized (waiters) {
            if (taskRunner == null) {
                taskRunner = new LimitedQueueExecutor(new TrimConfig());
            }
            return taskRunner;
        }
    }

    @Override
    public void initSession(final Context context, final SessionInitParam session, final AlmightyCallbackWait<AlmightyAiStatus> callback) {
        final double startTime = TimeUtil.getElapsedMillis();
        // Wraps the callback to forward onDownload and, after the result, report event 1 with the
        // elapsed milliseconds.
        initAsync(context, session, new AlmightyCallbackWait<AlmightyAiStatus>() {
            @Override
            public void onDownload() {
                // 下载通知回调
                if (callback != null) {
                    callback.onDownload();
                }
            }

            @Override
            public void callback(AlmightyAiStatus result) {
                float time = (float) (TimeUtil.getElapsedMillis() - startTime);
                // 任务执行结果回调
                if (callback != null) {
                    callback.callback(result);
                }

                AlmightyAiReporter.reportDetection(1, session.getModelId(), result, time);
            }
        });
    }

    private void initAsync(final Context context, final SessionInitParam session, final AlmightyCallbackWait callback) {
        final Context wrapped = AiBaseTask.wrapContext(context);
        // 执行初始化逻辑
        ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "Almighty#AiInit", () -> initInternal(session, callback, wrapped));
    }

    private void fetchData(AlmightyCallback callback, String name) {
        synchronized (this) {
            AiEngine ai = getEngine();
            // Without a session, NOT_INIT is returned through the same async path as a real
            // result.
            if (ai == null) {
                callbackAsync(callback, AlmightyAiResponse.fromCode(AlmightyAiCode.NOT_INIT));
                return;
            }
            callbackAsync(callback, ai.getData(name));
        }
    }

    private void storeData(AlmightyCallback callback, String name, AiData data) {
        synchronized (this) {
            AiEngine ai = getEngine();
            if (ai == null) {
                callbackAsync(callback, new AlmightyAiStatus(AlmightyAiCode.NOT_INIT));
                return;
            }
            callbackAsync(callback, ai.setData(name, data));
        }
    }

    @Override
    public AiEngine getEngine() {
        // The volatile field is read once, so the null check and the getEngine call see the same
        // session.
        AiSession session = aiSession;
        return session == null ? null : session.getEngine();
    }

    /**
     * Each callback is posted to the IO pool rather than run here. Clearing the set and resetting
     * initializing under one lock lets the next init start cleanly. Because waiters is a HashSet,
     * a callback object added twice is notified only once.
     */
    protected void notifyWaiters(AlmightyAiStatus status) {
        synchronized (waiters) {
            for (AlmightyCallback<AlmightyAiStatus> callback : waiters) {
                callbackAsync(callback, status);
            }
            waiters.clear();
            initializing = false;
        }
    }

    @Override
    public String getVersion() {
        return AiModelManager.versionOf(getSessionInfo());
    }

    /**
     * Download progress is delivered separately and does not remove any waiter, since the final
     * result is still pending.
     */
    protected <T> void notifyDownloadAsync(final AlmightyCallbackWait<T> callback) {
        if (callback != null) {
            ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "Almighty#AiInitCallback", callback::onDownload);
        }
    }

    protected void notifyDownloaded() {
        synchronized (waiters) {
            for (AlmightyCallbackWait<AlmightyAiStatus> callback : waiters) {
                notifyDownloadAsync(callback);
            }
        }
    }

    protected <T> void callbackAsync(final AlmightyCallback<T> callback, final T t) {
        if (callback != null) {
            ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "Almighty#AiInitCallback", () -> invokeCallback(callback, t));
        }
    }

    private static void invokeCallback(AlmightyCallback cb, Object value) {
        cb.callback(value);
    }

    /**
     * Example traces: while A is loading, a request for B gets PARAM_ERROR alone, and a second
     * request for A joins the waiters and receives A's result. If A is already loaded, a request
     * for A gets SUCCESS at once, while a request for B gets PARAM_ERROR along with every waiter.
     */
    private void initInternal(SessionInitParam session, AlmightyCallbackWait<AlmightyAiStatus> callback, Context context) {
        // 设置执行环境
        prepareEnvironment();
        AlmightyClient client = AlmightyFacade.getAlmightyClient();
        AlmightyAiReporter.reportDetection(0, session.getModelId(), null, 0);
        String previousName;
        synchronized (waiters) {
            // The callback is added before the client check so that the PLUGIN_AI_NOT_START notice
            // reaches it.
            waiters.add(callback);
            if (client == null) {
                Logger.w(TAG, "init, almighty not init");
                notifyWaiters(new AlmightyAiStatus(AlmightyAiCode.PLUGIN_AI_NOT_START));
                return;
            }
            // A request for the same id stays in waiters and returns; the load already running
            // will notify it.
            if (initializing) {
                if (!StringUtils.contentEquals(sessionName, session.getModelId())) {
                    // 初始化中，无法多个同时初始化
                    waiters.remove(callback);
                    final String message = SafeCalls.format("%s is init, can't init %s at same time!", sessionName, session.getModelId());
                    Logger.w(TAG, message);
                    ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "Almighty#AiInitCallback", new Runnable() {
                        @Override
                        public void run() {
                            callback.callback(new AlmightyAiStatus(AlmightyAiCode.PARAM_ERROR, message));
                        }
                    });
                }
                return;
            }
            initializing = true;
            // Kept so the loaded-session check below compares against the model that owns
            // aiSession.
            previousName = sessionName;
            sessionName = session.getModelId();
        }
        synchronized (this) {
            // If a session for this model already exists, all waiters succeed at once without
            // loading again.
            if (aiSession != null) {
                if (!StringUtils.contentEquals(previousName, session.getModelId())) {
                    final String message = SafeCalls.format("%s is loaded, can't init %s at same time!", previousName, session.getModelId());
                    Logger.w(TAG, message);
                    synchronized (waiters) {
                        // sessionName goes back to the loaded model, and all current waiters
                        // receive the error.
                        sessionName = previousName;
                        notifyWaiters(new AlmightyAiStatus(AlmightyAiCode.PARAM_ERROR, message));
                    }
                    return;
                }
                // 已经初始化
                Logger.w(TAG, "initAndWait, already init");
                // Called while holding the detector lock; notifyWaiters then takes waiters, which
                // matches the lock order.
                notifyWaiters(new AlmightyAiStatus(AlmightyAiCode.SUCCESS));
                return;
            }
        }
        // 创建AI Session
        initTask = sessionManager.createAiSession(client, context, session, session.getTags(), new AlmightyCallbackWait() {
            @Override
            public void onDownload() {
                notifyDownloaded();
            }

            @Override
            public void callback(Object value) {
                // Unchecked cast, since the callback is raw; a value of another type would throw
                // here.
                onResult((AlmightyAiResponse<AiSession>) value);
            }

            public void onResult(AlmightyAiResponse<AiSession> value) {
                // A null response still releases every waiter, with UNKNOWN_ERROR.
                if (value == null) {
                    Logger.w(TAG, "init, createAiSession, result is null");
                    notifyWaiters(new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR));
                    return;
                }

                AiSession ai = value.getData();
                // 保存session
                synchronized (CommonAiDetector.this) {
                    // Stored under the detector lock so detectSync and data access never overlap
                    // the swap. The data may be null, and the waiters get the response's own
                    // status.
                    aiSession = ai;
                }
                notifyWaiters(value.getStatus());
            }
        });
    }

    /**
     * Setup then start; runs before session creation and before model download.
     */
    protected static void prepareEnvironment() {
        AlmightyEnv.setup();
        AlmightyEnv.start();
    }

    public String getSessionInfo() {
        AiSession session = aiSession;
        return session == null ? null : session.getName();
    }

    /**
     * ExecutorService whose submit and execute run each task on the thread pool while holding the
     * detector lock, so tasks never overlap detectSync or data access. Shutdown methods do
     * nothing, and invokeAll and invokeAny throw.
     */
    private class SyncExecutor implements ExecutorService {
        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return null;
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return false;
        }

        private void runExclusive(Runnable r) {
            synchronized (CommonAiDetector.this) {
                r.run();
            }
        }

        private Object callExclusive(Callable c) throws Exception {
            synchronized (CommonAiDetector.this) {
                return c.call();
            }
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            // Scheduled with a 0 ms delay; the result is cast unchecked to T.
            return ThreadPool.getInstance().scheduleTask(ThreadBiz.Almighty, "Almighty#AiSubmit", () -> (T) callExclusive(task), 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public <T> Future<T> submit(final Runnable task, final T result) {
            // Adapts the Runnable into a Callable that returns the given result, reusing the
            // locked path.
            return submit(() -> {
                task.run();
                return result;
            });
        }

        private void runExclusiveTask(final Runnable task) {
            synchronized (CommonAiDetector.this) {
                task.run();
            }
        }

        @Override
        public Future<?> submit(final Runnable task) {
            return ThreadPool.getInstance().scheduleTask(ThreadBiz.Almighty, "Almighty#AiSubmit", () -> runExclusiveTask(task), 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> task) {
            throw new RuntimeException("not implement");
        }

        @Override
        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> task, long timeout, TimeUnit unit) {
            throw new RuntimeException("not implement");
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks) {
            throw new RuntimeException("not implement");
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
            throw new RuntimeException("not implement");
        }

        /**
         * 在IO线程中加锁执行
         */
        @Override
        public void execute(final Runnable task) {
            ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "Almighty#AiExecute", () -> runExclusive(task));
        }
    }

    @Override
    public void release() {
        // Teardown runs on an IO thread, so release returns before the session is destroyed.
        ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "Almighty#AiDestroy", () -> releaseSessions());
    }

    private void releaseSessions() {
        synchronized (this) {
            if (initTask != null) {
                // isDone is read before cancel, so event 2 is reported only for an init that was
                // still running; warmup does the same with event 5.
                boolean done = initTask.isDone();
                initTask.cancel();
                initTask = null;
                if (!done) {
                    AlmightyAiReporter.reportDetection(2, sessionName, null, 0);
                }
            }

            if (warmupTask != null) {
                boolean done = warmupTask.isDone();
                warmupTask.cancel();
                warmupTask = null;
                if (!done) {
                    AlmightyAiReporter.reportDetection(5, sessionName, null, 0);
                }
            }

            if (downloadTask != null) {
                downloadTask.cancel();
                downloadTask = null;
            }

            // Called under the detector lock; getTaskRunner takes waiters, which keeps the lock
            // order.
            getTaskRunner().clear();

            AiSession session = aiSession;
            if (session != null) {
                // Destroy time is measured and reported as event 6 under the current sessionName.
                final double startTime = TimeUtil.getElapsedMillis();
                session.destroy();
                aiSession = null;
                Logger.i(TAG, "destroy");
                final float elasped = (float) (TimeUtil.getElapsedMillis() - startTime);
                AlmightyAiReporter.reportDetection(6, sessionName, null, elasped);
            }
        }
        // Pending callbacks are dropped without being called, and initializing is reset so a new
        // init can start.
        synchronized (waiters) {
            waiters.clear();
            initializing = false;
        }
    }

    /**
     * Synchronized on the detector, so it waits for init storage, data access and executor tasks.
     * Returns DEFAULT when no session exists.
     */
    public synchronized AlmightyInputProvider detectSync(AlmightyAiInput input) {
        AiSession ai = aiSession;
        if (ai == null) {
            Logger.d(TAG, "detectSync, not init");
            return TensorSessionImpl.DEFAULT;
        }
        return ai.run(input);
    }

    public void runTask(Runnable runnable, String id) {
        getTaskRunner().execute(runnable, id);
    }

    public void downloadModels(Context context, SessionInitParam session, List<String> tags, final AlmightyCallback<AlmightyAiStatus> callback) {
        // An Activity is swapped for its application context so the download task holds no
        // Activity reference.
        final Context wrapped = context instanceof Activity ? context.getApplicationContext() : context;
        ThreadPool.getInstance().ioTask(ThreadBiz.Almighty, "Almighty#AiDownload", () -> downloadAi(session, wrapped, tags, callback));
    }

    private void downloadAi(SessionInitParam session, Context context, List<String> tags, final AlmightyCallback<AlmightyAiStatus> result) {
        // A null tag list falls back to the session's own tags.
        final List<String> params = tags == null ? session.getTags() : tags;
        prepareEnvironment();
        AlmightyAiReporter.reportDetection(7, session.getModelId(), null, 0);
        // Kept so release can cancel it; the result callback is passed straight to the session
        // task.
        downloadTask = sessionManager.createSessionTask(context, session, params, result);
    }
}
