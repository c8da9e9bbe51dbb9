package cc.dorteza.ipcinvoker;

/**
 * Receives the result of an IPC task. It is called on the thread the task answers on, or on the
 * main thread when the caller asked for that.
 */
public interface g_2<T> {

    void onCallback(T data);
}
