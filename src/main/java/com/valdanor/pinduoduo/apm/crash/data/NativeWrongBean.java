/*
 * Describes one native fault: its exception name, a description, the crashing thread's name and
 * id, and a backtrace of pairs that each hold a Long and a String. The class has no setters, so
 * values are filled through the nested builder, whose private constructor leaves create() as the
 * way to get one; the values are read back through getters.
 */
package com.valdanor.pinduoduo.apm.crash.data;

import android.util.Pair;

public class NativeWrongBean {
    private String exceptionName;
    private String description;
    private String threadName;
    private int threadId;
    private Pair<Long, String>[] backtrace;
    private String javaStack;

    public static class NativeWrongBeanBuilder {
        /**
         * The builder holds a single bean from the start, and each with-method writes straight
         * into it. As a result build() returns that same object every time, and a with-method
         * called after build() changes a bean that was already returned.
         */
        private NativeWrongBean bean = new NativeWrongBean();

        public static NativeWrongBeanBuilder create() {
            return new NativeWrongBeanBuilder();
        }

        public NativeWrongBeanBuilder withExceptionName(String exceptionName) {
            bean.exceptionName = exceptionName;
            return this;
        }

        public NativeWrongBeanBuilder withDescription(String description) {
            bean.description = description;
            return this;
        }

        public NativeWrongBeanBuilder withThreadName(String threadName) {
            bean.threadName = threadName;
            return this;
        }

        public NativeWrongBeanBuilder withThreadId(int threadId) {
            bean.threadId = threadId;
            return this;
        }

        /**
         * The array is kept by reference, not copied.
         */
        public NativeWrongBeanBuilder withBacktrace(Pair<Long, String>[] backtrace) {
            bean.backtrace = backtrace;
            return this;
        }

        public NativeWrongBean build() {
            return bean;
        }

        private NativeWrongBeanBuilder(){}
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public String getDescription() {
        return description;
    }

    public String getThreadName() {
        return threadName;
    }

    public int getThreadId() {
        return threadId;
    }

    public Pair<Long, String>[] getBacktrace() {
        return backtrace;
    }

    public String getJavaStack() {
        return javaStack;
    }
}
