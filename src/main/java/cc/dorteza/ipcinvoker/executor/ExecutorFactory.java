package cc.dorteza.ipcinvoker.executor;

import java.util.concurrent.Executor;

/**
 * Makes the executors of the IPC layer; the name prefixes the threads it starts.
 */
public interface ExecutorFactory {

    Executor create(String name);
}
