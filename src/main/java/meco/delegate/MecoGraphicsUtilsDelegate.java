/*
 * Fetches native draw function table addresses from the system WebView's graphics utility class.
 * Each method gets the system WebView class loader, loads the class by name through it, and calls
 * a static no-argument method by reflection. The result is unboxed as a long. A missing loader is
 * reported as IllegalAccessException rather than a null dereference.
 */
package meco.delegate;

import java.lang.reflect.InvocationTargetException;

import meco.core.SystemWebViewClassLoaderUtil;

public class MecoGraphicsUtilsDelegate {

    private static final String TAG = "Meco.MecoGraphicsUtilsDelegate";
    public static final String NATIVE_GET_DRAW_GL_FUNCTION_TABLE = "nativeGetDrawGLFunctionTable";
    public static final String NATIVE_GET_DRAW_SW_FUNCTION_TABLE = "nativeGetDrawSWFunctionTable";

    public static final String CHROMIUM_GRAPHICSUTILS = "com.android.webview.chromium.GraphicsUtils";

    public static long getDrawGLFunctionTable() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader webviewClassLoader = SystemWebViewClassLoaderUtil.getSystemWebViewClassLoader();
        if (webviewClassLoader == null) {
            // An exception is thrown here instead of calling loadClass on null, keeping failures
            // within the declared exception types.
            throw new IllegalAccessException("Can't get System WebView ClassLoader");
        }
        Class<?> cls = webviewClassLoader.loadClass(CHROMIUM_GRAPHICSUTILS);
        // The receiver is null because the method is static, and the null argument arrays stand
        // for no parameters. The cast unboxes the returned Long, so a null result would throw
        // NullPointerException.
        long ret= (long) com.android.common.util.ReflectionUtil.invokeMethod(null, cls, NATIVE_GET_DRAW_GL_FUNCTION_TABLE, null, null);
        return ret;
    }

    /**
     * This mirrors getDrawGLFunctionTable and differs only in which static method it invokes.
     */
    public static long getDrawSWFunctionTable() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader webviewClassLoader = SystemWebViewClassLoaderUtil.getSystemWebViewClassLoader();
        if (webviewClassLoader == null) {
            throw new IllegalAccessException("Can't get System WebView ClassLoader");
        }
        Class<?> cls = webviewClassLoader.loadClass(CHROMIUM_GRAPHICSUTILS);
        long ret = (long) com.android.common.util.ReflectionUtil.invokeMethod(null, cls, NATIVE_GET_DRAW_SW_FUNCTION_TABLE, null, null);
        return ret;
    }
}
