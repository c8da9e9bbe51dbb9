package cc.dorteza.ipcinvoker;

/**
 * An asynchronous IPC task. It runs in the target process on an IPC worker thread and answers
 * through the callback (which may be called later, from any thread).
 */
public interface d_2 {

    void a(Object data, g_2 callback);
}
