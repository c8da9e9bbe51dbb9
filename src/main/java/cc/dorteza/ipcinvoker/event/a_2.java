package cc.dorteza.ipcinvoker.event;

import cc.dorteza.ipcinvoker.util.IPCLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An IPC event channel of the process it lives in. Subclasses name the channel (their class);
 * observers join it through {@link c}, and {@link #b(Object)} hands an event to every observer of
 * the channel.
 */
public abstract class a_2<T> {

    private static final String TAG = "IPC.IPCDispatcher";

    /** Observers of each channel of this process, by the channel class name. */
    private static final Map<String, List<d>> OBSERVERS = new ConcurrentHashMap<>();

    static boolean register(String channel, d observer) {
        List<d> list = OBSERVERS.get(channel);
        if (list == null) {
            OBSERVERS.putIfAbsent(channel, new CopyOnWriteArrayList<d>());
            list = OBSERVERS.get(channel);
        }
        if (list.contains(observer)) {
            return false;
        }
        return list.add(observer);
    }

    /**
     * Sends the event to every observer of this channel, in the order they joined.
     *
     * @return whether any observer got it
     */
    @SuppressWarnings("unchecked")
    public boolean b(T event) {
        List<d> list = OBSERVERS.get(getClass().getName());
        if (list == null || list.isEmpty()) {
            IPCLog.debug(TAG, "dispatch(%s): no observer", getClass().getName());
            return false;
        }
        for (d observer : list) {
            observer.onCallback(event);
        }
        return true;
    }
}
