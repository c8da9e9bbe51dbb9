/*
 * Creates implementations by reflection from a class that ImplHolder's static initializer picks
 * once. Implementations provide createFrameCallback, which wraps a Choreographer.FrameCallback
 * together with biz and task names.
 */
package com.valdanor.pinduoduo.threadpool;

import android.view.Choreographer;

public interface PddChoreographer {

    class ImplHolder {
        private static Class<? extends PddChoreographer> implClass;

        static {
            initImplClass();
        }

        private static void initImplClass() {
            implClass = ChoreographerFrameScheduler.class;
        }
    }

    /**
     * Each call makes a new instance through the no-argument constructor, and any failure is
     * rethrown as a RuntimeException.
     */
    static PddChoreographer create() {
        try {
            return ImplHolder.implClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("PddChoreographer build fail:" + e.getCause());
        }
    }

    interface ChoreographerFrameTask extends Choreographer.FrameCallback {
    }

    ChoreographerFrameTask createFrameCallback(ThreadBiz biz, String simpleSubBiz,
                                               String simplePmTaskName,
                                               Choreographer.FrameCallback frameCallback);
}
