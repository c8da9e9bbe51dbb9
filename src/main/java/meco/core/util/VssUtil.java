/*
 * Reads the GPU info string from the loaded core. It loads and initializes a delegate class
 * through the WebView provider's class loader, then calls that class's static no-argument
 * getGpuInfo by reflection. A result that is not a String, or any exception, gives null.
 */
package meco.core.util;

import com.android.common.util.ReflectionUtil;

import meco.logger.MLog;
import meco.webkit.WebViewFactory;

public class VssUtil {

    static final String TAG = "MecoSDK.VssUtil";

    public static String getGpuInfo() {
        try {
            final ClassLoader classLoader = WebViewFactory.getProviderClassLoader();
            Class<?> mecoCoreDelegate = Class.forName("com.android.meco.chromium.delegate.MecoCoreDelegate", true, classLoader);
            Object result = ReflectionUtil.invokeMethod(null, mecoCoreDelegate, "getGpuInfo",
                    new Class<?>[]{}, new Object[0]);
            return result instanceof String ? (String) result : null;
        } catch (Exception e) {
            MLog.e(TAG, "getGpuInfo:", e);
            return null;
        }

    }
}
