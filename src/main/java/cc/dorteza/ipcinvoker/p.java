package cc.dorteza.ipcinvoker;

/**
 * Builds one IPC call: {@code p.a(process).b(timeoutMs).c(mode).d(TaskClass.class)}, then on the
 * returned call its data ({@code d}), default result ({@code c}), callback ({@code a} or
 * {@code b}), and {@code e()} to make it.
 */
public class p {

    /** Whether a call may start the target process when it is not running. */
    public enum b_2 {
        LAUNCH_PROCESS,
        REMOTE_AND_NOT_LAUNCH_PROCESS
    }

    private final String process;
    private long timeoutMs;
    private b_2 mode = b_2.LAUNCH_PROCESS;

    private p(String process) {
        this.process = process;
    }

    public static p a(String process) {
        return new p(process);
    }

    /** Time the task has to answer; after it the callback gets the default result. */
    public p b(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public p c(b_2 mode) {
        this.mode = mode;
        return this;
    }

    public <R> Call<R> d(Class<? extends d_2> taskClass) {
        return new Call<>(this, taskClass);
    }

    public static final class Call<R> {
        private final p target;
        private final Class<? extends d_2> taskClass;
        private Object data;
        private Object defaultResult;
        private g_2 callback;
        private boolean uiThread;

        Call(p target, Class<? extends d_2> taskClass) {
            this.target = target;
            this.taskClass = taskClass;
        }

        public Call<R> a(g_2<R> callback) {
            this.callback = callback;
            this.uiThread = false;
            return this;
        }

        /** @param uiThread whether the callback runs on the main thread */
        public Call<R> b(boolean uiThread, g_2<R> callback) {
            this.callback = callback;
            this.uiThread = uiThread;
            return this;
        }

        /** The result the callback gets when the call fails or times out. */
        @SuppressWarnings("unchecked")
        public <T> Call<T> c(T defaultResult) {
            this.defaultResult = defaultResult;
            return (Call<T>) this;
        }

        public Call<R> d(Object data) {
            this.data = data;
            return this;
        }

        /** @return whether the task was started */
        public boolean e() {
            return l.invoke(target.process, data, taskClass, callback, uiThread, target.timeoutMs, true, defaultResult);
        }
    }
}
