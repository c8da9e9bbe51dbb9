/*
 * Singleton facade that lazily obtains a TaskExecutor and forwards handler creation and compute,
 * UI and delayed UI tasks to it. The executor class comes from ShellClasses first and from the
 * singleton's own executorClass field otherwise. With no executor, a task is dropped without
 * running after a no-impl report and an info log naming the method. In that case newMainHandler
 * returns null.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public class ThreadManagerShell {

    private static volatile ThreadManagerShell instance = null;
    private TaskExecutor executor;
    private Class<? extends TaskExecutor> executorClass;

    /**
     * Because it is static, it builds a new executor on each call and never touches the cached
     * field. Reading the fallback also forces the singleton into existence.
     */
    public static TaskExecutor createTaskExecutor() {
        Class<? extends TaskExecutor> clazz = ShellClasses.taskExecutorClass;
        if (clazz == null) {
            // fall back to the class held by the singleton
            clazz = ThreadManagerShell.getInstance().executorClass;
        }

        if (clazz != null) {
            try {
                return clazz.newInstance();
            } catch (Exception e) {
                LogShell.getInstance().errorWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    public static ThreadManagerShell getInstance() {
        if (instance == null) {
            synchronized (ThreadManagerShell.class) {
                if (instance == null) {
                    instance = new ThreadManagerShell();
                }
            }
        }
        return instance;
    }

    private ThreadManagerShell() {
    }

    private void reportNoImpl(String topic) {
        StatHelper.reportError("error_interface_no_impl");
        LogShell.getInstance().info(topic, "no impl");
    }

    /**
     * Retries creation on every call while the field is still null.
     */
    private void ensureExecutor() {
        if (executor == null) {
            executor = createTaskExecutor();
        }
    }

    public TaskExecutor.TaskToken newMainHandler(TaskExecutor.MessageCallback callback) {
        ensureExecutor();
        // Reads the field once into a local so the null check and the call use the same reference.
        TaskExecutor exec = executor;
        if (exec != null) {
            return exec.createMainHandler(callback);
        } else {
            reportNoImpl("newMainHandler");
        }
        return null;
    }

    public void computeTask(String tag, Runnable run) {
        ensureExecutor();
        TaskExecutor exec = executor;
        if (exec != null) {
            exec.computeTask(tag, run);
        } else {
            reportNoImpl("computeTask");
        }
    }

    public void uiTask(String tag, Runnable run) {
        ensureExecutor();

        TaskExecutor exec = executor;
        if (exec != null) {
            exec.uiTask2(tag, run);
        } else {
            reportNoImpl("uiTask");
        }
    }

    public void uiTaskDelay(String tag, Runnable run, long delay) {
        ensureExecutor();
        TaskExecutor exec = executor;
        if (exec != null) {
            exec.uiTaskDelay2(tag, run, delay);
        } else {
            reportNoImpl("uiTaskDelay");
        }
    }
}
