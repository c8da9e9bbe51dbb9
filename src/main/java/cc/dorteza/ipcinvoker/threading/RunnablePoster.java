/*
 * Defines a single post() call taking a Runnable and returning a boolean that IPCInvokerThreadPool
 * passes back to its callers.
 */
package cc.dorteza.ipcinvoker.threading;

public interface RunnablePoster {

    boolean post(Runnable runnable);

}
