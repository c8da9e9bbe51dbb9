package cc.dorteza.ipcinvoker.event;

import cc.dorteza.ipcinvoker.j_2;
import cc.dorteza.ipcinvoker.util.IPCLog;

/**
 * The observer side of an IPC event channel: the channel {@code dispatcherClass} of the process
 * {@code process}. Observers join it with {@link #b(d)}.
 */
public class c<T> {

    private static final String TAG = "IPC.IPCObservable";

    private final String process;
    private final Class<? extends a_2<T>> dispatcherClass;

    public c(String process, Class<? extends a_2<T>> dispatcherClass) {
        this.process = process;
        this.dispatcherClass = dispatcherClass;
    }

    /**
     * @return whether the observer joined; a channel of a process other than this one can't be
     * reached in this build (one process), so that fails
     */
    public boolean b(d<T> observer) {
        if (observer == null || dispatcherClass == null) {
            return false;
        }
        if (!j_2.e(process)) {
            IPCLog.error(TAG, "register observer of %s failed, process %s is not reachable from %s",
                    dispatcherClass.getName(), process, j_2.f());
            return false;
        }
        return a_2.register(dispatcherClass.getName(), observer);
    }
}
