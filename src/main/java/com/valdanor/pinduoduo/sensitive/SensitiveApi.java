/*
 * Forwards permission checks and the provider lookup to a SensitiveDelegate. The delegate class is
 * fixed by a static initializer before any call can run, and a new delegate is created through
 * Reflector for each request.
 */
package com.valdanor.pinduoduo.sensitive;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.reflect.Reflector;
import com.valdanor.pinduoduo.stub.StubConfigProvider;

/**
 * 通过 Delegate 转发调用
 */
public class SensitiveApi {

    private static Class<SensitiveDelegate> delegateClass;

    static {
        initDelegateClass();
    }

    private static void initDelegateClass() {
        // Class<StubConfigProvider> cannot be cast directly to Class<SensitiveDelegate>. Going
        // through raw Class removes the generic check, so the cast compiles and is unchecked.
        delegateClass = (Class<SensitiveDelegate>) (Class) StubConfigProvider.class;
    }

    public static boolean isAllowed() {
        return getDelegate().isAllowed();
    }

    public static SensitiveProviders getProviders() {
        return getDelegate().getProviders();
    }

    public static boolean checkAllowed(String featureName, boolean force) {
        return getDelegate().checkAllowed(featureName, force);
    }

    /**
     * Nothing is cached here, so each public call gets its own delegate instance. If construction
     * throws, the exception is logged and null is returned.
     */
    private static SensitiveDelegate getDelegate() {
        SensitiveDelegate delegate = null;
        try {
            Reflector reflector = Reflector.of(delegateClass, "PddSensitive#getDelegate");
            delegate = (SensitiveDelegate) reflector.newInstance();
        } catch (Exception ex) {
            Logger.e("SA.PddSensitive", ex);
        }
        return delegate;
    }
}
