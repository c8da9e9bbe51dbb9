// Stand-in for the Huawei HMS task result (shrunk name f): HMS is not available here, so every
// task is already finished and failed.
package com.huawei.a.a;

public class f {

    public interface Listener {
        void onComplete(f task);
    }

    private final Exception exception;

    public f(Exception exception) {
        this.exception = exception;
    }

    /** Whether the task succeeded. */
    public boolean b() {
        return exception == null;
    }

    /** The failure, or null. */
    public Exception e() {
        return exception;
    }

    /** Tells the listener the result; the task is already finished. */
    public f h(Listener listener) {
        listener.onComplete(this);
        return this;
    }
}
