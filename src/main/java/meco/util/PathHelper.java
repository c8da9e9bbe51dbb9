/*
 * Resolves the app-private WebView data directory and the cookie file inside it. From Android P
 * the directory name gets an underscore plus the suffix returned reflectively by
 * WebViewFactory.getDataDirectorySuffix, for example suffix "x" gives meco_webview_x.
 * Context.getDir then creates or opens that directory.
 */
package meco.util;

import android.content.Context;
import android.os.Build;

import com.android.common.util.ReflectionUtil;

import java.io.File;
import java.lang.reflect.Method;

import meco.logger.MLog;
import meco.webkit.WebViewFactory;

public class PathHelper {

    private static final String TAG = "PreloadHelper";
    private static final String WEBVIEW_DIR_BASENAME = "meco_webview";

    private static final String MECO_MECO_PATH = "Default/Cookies";

    /**
     * If getMecoDataPath falls back to the bare directory name, this yields the relative path
     * meco_webview/Default/Cookies.
     */
    public static String getMecoCookiePath(Context context) {
        return new File(getMecoDataPath(context), MECO_MECO_PATH).getPath();
    }

    public static String getMecoDataPath(Context context) {
        String fileDir = WEBVIEW_DIR_BASENAME;
        try {
            // Before P, or when the reflected call returns a non-String, the base name stays
            // unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Method getSuffixMethod = ReflectionUtil.findMethod(WebViewFactory.class, "getDataDirectorySuffix");
                Object suffixObject = getSuffixMethod.invoke(null);
                if (suffixObject instanceof String) {
                    String suffix = (String) suffixObject;
                    fileDir = WEBVIEW_DIR_BASENAME + "_" + suffix;
                }
            }
            File dataDir = context.getDir(fileDir, Context.MODE_PRIVATE);
            return dataDir.getPath();
        } catch (Throwable e) {
            MLog.w(TAG,"PathHelper.getMecoDataPath:", e);
            try {
                return context.getDir(fileDir, Context.MODE_PRIVATE).getPath();
            } catch (Throwable t) {
                MLog.w(TAG,"PathHelper.getMecoDataPath:", t);
            }
        }

        return fileDir;
    }
}
