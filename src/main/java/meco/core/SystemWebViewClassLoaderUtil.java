/*
 * Finds the class loader of the system WebView implementation, but only once the platform's
 * WebViewFactory has created its provider; otherwise, or on any failure, it returns null.
 */
package meco.core;

import android.os.Build;
import android.webkit.WebView;

import com.android.common.util.ReflectionUtil;
import com.android.common.util.Stopwatch;

import meco.logger.MLog;

public class SystemWebViewClassLoaderUtil {

    /**
     * 获取系统webview classloader
     */
    public static ClassLoader getSystemWebViewClassLoader() {
        ClassLoader classLoader = null;
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            // WebViewFactory已经加载，且sProviderInstance不为null，系统webview正在工作
            Object sProviderInstanceObj = ReflectionUtil.getFieldValue(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance", null);
            if (sProviderInstanceObj != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // API 28 and higher expose this loader directly.
                    classLoader = WebView.getWebViewClassLoader();
                } else {
                    // 获取system webview 的classloader
                    ClassLoader sysMecoClassLoader = WebView.class.getClassLoader();
                    Class<?> webViewFactoryClass = sysMecoClassLoader
                            .loadClass("android.webkit.WebViewFactory");
                    Object sysMecoProvider = ReflectionUtil.invokeMethod(
                            null, webViewFactoryClass, "getProvider", null, null);
                    // Below API 28, the provider object is fetched through the static getProvider
                    // method, and the loader of the provider's own class is used.
                    classLoader = sysMecoProvider.getClass().getClassLoader();
                }

            } else {
                MLog.d("Meco.MecoClassLoader", "getSystemWebViewClassLoader: has not load system webview");
            }
        } catch (Throwable e) {
            // Any Throwable, including a failed reflective lookup, is logged and leaves the result
            // null.
            MLog.w("Meco.MecoClassLoader", "getSystemWebViewClassLoader: ", e);
        } finally {
            MLog.d("Meco.MecoClassLoader", "getSystemWebViewClassLoader: timecost %d", stopwatch.getElapsedMillis());
        }
        return classLoader;
    }
}
