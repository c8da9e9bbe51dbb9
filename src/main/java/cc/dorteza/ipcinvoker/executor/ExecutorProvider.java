package cc.dorteza.ipcinvoker.executor;

import cc.dorteza.ipcinvoker.threading.RunnablePoster;

/**
 * Supplies the posters of the IPC layer: the default (worker) one, the alternate (main thread) one,
 * and named executors for one-off jobs such as binding a service.
 */
public interface ExecutorProvider {

    RunnablePoster getDefaultPoster();

    RunnablePoster getAlternatePoster();

    PostExecutor createPostExecutor(String name);

    interface PostExecutor {
        /** @return whether the task was accepted */
        boolean post(Runnable runnable);
    }
}
