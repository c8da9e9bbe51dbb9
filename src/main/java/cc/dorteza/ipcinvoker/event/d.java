package cc.dorteza.ipcinvoker.event;

/**
 * Observer of the events an IPC event dispatcher ({@link a_2}) sends.
 */
public interface d<T> {

    void onCallback(T data);
}
