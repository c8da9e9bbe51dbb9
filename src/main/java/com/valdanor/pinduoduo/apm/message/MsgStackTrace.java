/*
 * One captured stack trace string, together with the list of time ranges in which that same stack
 * was seen. The thread state is stored as a lowercase label. The native-poll flag is fixed at
 * construction, while the thread-state text, native stack and caton flag are filled in later
 * through setters. toString renders the state, ranges and stack for logging.
 */
package com.valdanor.pinduoduo.apm.message;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;

public class MsgStackTrace {
    @SerializedName("stack")
    private final String stackTrace;
    @SerializedName("timestamps")
    private final LinkedList<StartAndEndTime> timestamps;
    @SerializedName("nativePollOnce")
    private final boolean nativePollOnce;
    @SerializedName("state")
    private final String state;
    @SerializedName("thread_state")
    private String threadState;
    @SerializedName("native_stack")
    private String nativeStack;

    @SerializedName("on_caton_happened")
    private boolean onCatonHappened;

    public MsgStackTrace(String stackTrace, Thread.State state, long startTime, long endTime, boolean nativePollOnce) {
        this.stackTrace = stackTrace;
        this.nativePollOnce = nativePollOnce;
        // Stored as a label string so Gson writes text such as "timed_waiting" instead of the enum
        // constant.
        this.state = getState(state);
        this.timestamps = new LinkedList<>();
        this.timestamps.add(new StartAndEndTime(startTime, endTime));
    }

     /**
      * Maps each Thread.State to a lowercase label. The default branch returns "unknown" for any
      * unmatched value. A null state throws NullPointerException from the switch, so the
      * constructor needs a non-null state.
      */
     static String getState(Thread.State state) {
        switch (state) {
            case NEW:
                return "new";
            case RUNNABLE:
                return "runnable";
            case BLOCKED:
                return "blocked";
            case WAITING:
                return "waiting";
            case TIMED_WAITING:
                return "timed_waiting";
            case TERMINATED:
                return "terminated";
            default:
                return "unknown";
        }
    }

    public void addStackTraceTimestamp(long startTime, long endTime) {
        timestamps.add(new StartAndEndTime(startTime, endTime));
    }

    public String getNativeStack() {
        return nativeStack;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getThreadState() {
        return threadState;
    }

    public LinkedList<StartAndEndTime> getTimestamps() {
        return timestamps;
    }

    public boolean isNativePollOnce() {
        return nativePollOnce;
    }

    public boolean isOnCatonHappened() {
        return onCatonHappened;
    }

    public void setNativeStack(String nativeStack) {
        this.nativeStack = nativeStack;
    }

    public void setOnCatonHappened(boolean onCatonHappened) {
        this.onCatonHappened = onCatonHappened;
    }

    public void setThreadState(String threadState) {
        this.threadState = threadState;
    }

    @Override
    public String toString() {
        // The output has the form "state:runnable", a tab, "timestamps:" followed by the list of
        // ranges, a newline, then the raw stack text.
        return "state:" + state + "\t" + "timestamps:" + timestamps + "\n" + stackTrace;
    }
}
