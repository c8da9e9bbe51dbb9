package com.valdanor.pinduoduo.event.gate;

import com.valdanor.pinduoduo.event.EventHub;
import com.valdanor.pinduoduo.event.stub.StubFactory;

/**
 * Static facade that resolves its strategy lazily from the event handler's interceptorClass.
 */
public class Gate {
    private static GateStrategy instance;

    public static boolean isAllowed(String url) {
        return getDelegate().isAllowed(url);
    }

    public static boolean isForced() {
        return getDelegate().isForced();
    }

    public static boolean isDenied(String appName) {
        return getDelegate().isDenied(appName);
    }

    public static boolean isDebug() {
        return getDelegate().isDebug();
    }

    private static GateStrategy getDelegate() {
        // Unsynchronized fast path on a non-volatile field.
        if (instance != null) {
            return instance;
        }

        synchronized (Gate.class) {
            if (instance == null) {
                // Throws NullPointerException if EventHub has no handler yet.
                Class strategyClass = EventHub.getHandler().interceptorClass;
                if (strategyClass != null) {
                    try {
                        instance = (GateStrategy) strategyClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (instance == null) {
                    // 未配置或创建失败时使用返回默认值的空实现
                    instance = StubFactory.createStub(GateStrategy.class);
                }
            }
        }
        return instance;
    }
}
