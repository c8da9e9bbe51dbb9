/*
 * Calls static loadImage and preloadUrl methods on the WebViewChromium class, loaded through
 * WebViewFactory's provider class loader. Each Method is looked up once under double-checked
 * locking and cached in a volatile field, so later calls skip the class and method lookup. Every
 * failure is logged and turned into a false result instead of being thrown.
 */
package meco.util;

import android.webkit.ValueCallback;

import com.android.common.util.ReflectionUtil;

import java.lang.reflect.Method;

import meco.logger.MLog;
import meco.webkit.WebViewFactory;

public class PreloadHelper {
    private static final String TAG = "PreloadHelper";

    /**
     * volatile makes a Method assigned inside the lock visible to threads that read it outside the
     * lock.
     */
    private static volatile Method sLoadImageMethod;
    private static volatile Method sPreloadUrlMethod;

    public static boolean loadImage(String path, ValueCallback<byte[]> callback) {
        try {
            if (sLoadImageMethod == null) {
                synchronized (PreloadHelper.class) {
                    if (sLoadImageMethod == null) {
                        Class<?> wvcClass = Class.forName("com.android.webview.chromium.WebViewChromium", true,
                                WebViewFactory.getProviderClassLoader());
                        sLoadImageMethod = ReflectionUtil.findMethod(wvcClass, "loadImage", String.class, ValueCallback.class);
                    }
                }
            }
            // true only means the reflected static call returned without throwing; any outcome of
            // the load goes through callback.
            sLoadImageMethod.invoke(null, path, callback);
            return true;
        } catch (Throwable e) {
            MLog.w(TAG,"PreloadHelper.loadImage:", e);
            return false;
        }
    }

    public static boolean preloadUrl(String url, String referrer, ValueCallback<Integer> callback) {
        try {
            if (sPreloadUrlMethod == null) {
                synchronized (PreloadHelper.class) {
                    if (sPreloadUrlMethod == null) {
                        Class<?> wvcClass = Class.forName("com.android.webview.chromium.WebViewChromium", true,
                                WebViewFactory.getProviderClassLoader());
                        sPreloadUrlMethod = ReflectionUtil.findMethod(wvcClass, "preloadUrl", String.class, String.class, ValueCallback.class);
                    }
                }
            }
            // A Boolean result is passed through; a null or non-Boolean result falls to the final
            // return false.
            Object res = sPreloadUrlMethod.invoke(null, url, referrer, callback);
            if (res instanceof Boolean) {
                return (boolean) res;
            }
        } catch (Throwable e) {
            MLog.w(TAG,"PreloadHelper.preloadUrl:", e);
        }

        return false;
    }
}
