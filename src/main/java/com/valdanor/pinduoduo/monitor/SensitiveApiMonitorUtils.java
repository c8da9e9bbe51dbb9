/*
 * Forwards a method name and its caller to the ResultCallback named by SensitiveApi's providers.
 * If no callback can be built, nothing is reported.
 */
package com.valdanor.pinduoduo.monitor;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.device.ResultCallback;
import com.valdanor.pinduoduo.reflect.Reflector;
import com.valdanor.pinduoduo.sensitive.SensitiveApi;

public class SensitiveApiMonitorUtils {
    public static void report(String fullMethodName, String caller) {
        ResultCallback impl = SensitiveApiMonitorUtils.getImpl();
        if (impl != null) {
            impl.onResult(fullMethodName, caller);
        }
    }

    /**
     * Builds a new callback on every call. Any exception, including one from the provider lookup,
     * is logged and null is returned, and report then does nothing.
     */
    private static ResultCallback getImpl() {
        ResultCallback callback = null;
        try {
            Reflector reflector = Reflector.of(SensitiveApi.getProviders().getMonitorClass(), "SensitiveApiMonitorUtils#getImpl");
            callback = (ResultCallback)reflector.newInstance();
        } catch (Exception e) {
            Logger.e("SA.SensitiveApiMonitorUtils", e);
        }
        return callback;
    }
}
