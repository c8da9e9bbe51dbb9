/*
 * Routes Runnables to a fixed set of executors held by one lazily built instance. Two posters come
 * from a pluggable ExecutorProvider, and caller and server executors are built by a pluggable
 * ExecutorFactory. A bind-service executor is created on first use. Both static setters must run
 * before the first post or execute call, since the constructor reads executorProvider and
 * executorFactory once; later changes to them do not reach the posters and executors already
 * built. The first post or execute call that gets past any null check builds the instance through
 * getInstance().
 */
package cc.dorteza.ipcinvoker.threading;

import cc.dorteza.ipcinvoker.executor.ExecutorFactory;
import cc.dorteza.ipcinvoker.executor.ExecutorProvider;
import cc.dorteza.ipcinvoker.util.IPCLog;

import java.util.concurrent.Executor;

public class IPCInvokerThreadPool {

    /**
     * Volatile so the double-checked locking in getInstance() publishes a fully constructed
     * instance to other threads.
     */
    private static volatile IPCInvokerThreadPool instance;

    private RunnablePoster alternateExecutor;
    private RunnablePoster defaultExecutor;
    static ExecutorFactory executorFactory;
    public static ExecutorProvider executorProvider;
    /**
     * Created lazily by getBindServiceExecutor() from whatever executorProvider holds at that
     * moment; volatile for the same double-checked pattern.
     */
    private volatile ExecutorProvider.PostExecutor bindServiceExecutor;
    Executor callerExecutor;
    Executor serverExecutor;

    private IPCInvokerThreadPool() {
        alternateExecutor = executorProvider.getAlternatePoster();
        defaultExecutor = executorProvider.getDefaultPoster();
        callerExecutor = executorFactory.create("IPCInvoker#TP-Thread-C-");
        serverExecutor = executorFactory.create("IPCInvoker#TP-Thread-S-");

        IPCLog.info("IPC.IPCInvokerThreadCaller", "initialize IPCInvoker ThreadPool(hash: %d)", hashCode());
    }

    /**
     * Null is ignored, so a factory that is set can be replaced but not cleared;
     * setExecutorProvider below follows the same rule.
     */
    public static void setExecutorFactory(ExecutorFactory factory) {
        if (factory != null) {
            executorFactory = factory;
        }
    }

    public static void setExecutorProvider(ExecutorProvider provider) {
        if (provider != null) {
            executorProvider = provider;
        }
    }

    /**
     * Post runnable to the default poster.
     *
     * @param runnable runnable task
     */
    public static boolean postToDefault(Runnable runnable) {
        return getInstance().defaultExecutor.post(runnable);
    }

    /**
     * A true condition sends the task to the alternate poster and false sends it to the default
     * one; the result is whatever that poster's post() returns.
     */
    public static boolean postConditional(boolean condition, Runnable task) {
        if (condition) {
            return getInstance().alternateExecutor.post(task);
        } else {
            return getInstance().defaultExecutor.post(task);
        }
    }

    /**
     * Post runnable to the bind service executor.
     *
     * @param runnable runnable task
     */
    public static boolean postToBindService(Runnable runnable) {
        if (runnable == null) {
            return false;
        }

        ExecutorProvider.PostExecutor postExecutor = getInstance().getBindServiceExecutor();
        return postExecutor.post(runnable);
    }


    /**
     * Execute runnable on the caller thread pool.
     *
     * @param runnable runnable task
     */
    public static boolean executeOnCaller(Runnable runnable) {
        // Returns true once the task is handed to the executor, not when it has run; a null task
        // returns false before getInstance() is reached, so it never builds the pool.
        if (runnable == null) {
            return false;
        }

        getInstance().callerExecutor.execute(runnable);
        return true;
    }

    /**
     * Execute runnable on the server thread pool.
     *
     * @param runnable runnable task
     */
    public static boolean executeOnServer(Runnable runnable) {
        if (runnable == null) {
            return false;
        }

        getInstance().serverExecutor.execute(runnable);
        return true;
    }


    private static IPCInvokerThreadPool getInstance() {
        if (instance == null) {
            synchronized (IPCInvokerThreadPool.class) {
                if (instance == null) {
                    instance = new IPCInvokerThreadPool();
                }
            }
        }
        return instance;
    }

    /**
     * Locks on the class object, the same monitor getInstance() uses, so building the pool and
     * building this executor never run at the same time.
     */
    private ExecutorProvider.PostExecutor getBindServiceExecutor() {
        if (bindServiceExecutor == null) {
            synchronized (IPCInvokerThreadPool.class) {
                if (bindServiceExecutor == null) {
                    bindServiceExecutor = executorProvider.createPostExecutor("IPCInvoker#BindServiceExecutor-Thread");
                }
            }
        }
        return bindServiceExecutor;
    }

}
