/*
 * Static bridge between app code written against android.webkit-style types and the X5 (TBS) SDK.
 * Most methods forward straight to QbSdk, WebView, WebSettings, CacheManager or WebChromeClient,
 * while the listener and client getters wrap app callbacks in X5 interfaces that forward each call
 * and do nothing when the wrapped object is null. initX5Kernel applies logging and settings from
 * experiment flags before starting X5 initialization, then reports the result through a
 * MessageCallback. Helpers that need the X5 extension accept a plain View and act only on
 * X5WebViewImpl instances.
 */
package garnolix.tbs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.android.meco.core.config.ConfigSource;
import com.android.meco.base.message.MessageCallback;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.smtt.sdk.CacheManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewCallbackClient;

import java.io.InputStream;
import java.util.HashMap;

import meco.logger.MLog;

import garnolix.tbs.impl.X5WebViewImpl;
import garnolix.webkit.TouchEventDelegate;

public class TbsLibUtil {
    private static final String TAG = "Meco.TbsLibUtil";

    /**
     * Message name and key used when view initialization finishes; the value sent with them is the
     * SDK's isX5Core flag.
     */
    public static final String MSG_NAME_TBS_INIT_FINISHED = "meco_msg_name_tbs_init_finished";
    public static final String MSG_KEY_LOAD_X5_SUCCESS = "meco_msg_key_load_x5_success";

    /**
     * Keys for the settings map handed to QbSdk.initTbsSettings.
     */
    public static final String TBS_SETTINGS_CHECK_TBS_VALIDITY = "check_tbs_validity";
    public static final String TBS_SETTINGS_USE_SPEEDY_CLASSLOADER = "use_speedy_classloader";

    public static InputStream getCacheFile(String callerKey, boolean isBinFile) {
        return CacheManager.getCacheFile(callerKey, isBinFile);
    }

    public static int getTbsSdkVersion() {
        return QbSdk.getTbsSdkVersion();
    }

    public static int getTbsVersion(Context context) {
        return QbSdk.getTbsVersion(context);
    }

    public static void setDownloadWithoutWifi(boolean value) {
        QbSdk.setDownloadWithoutWifi(value);
    }

    public static void initX5Kernel(Context appContext, ConfigSource abTestService, MessageCallback callback) {
        // Defaults to false, so SDK logs go to X5Log unless the experiment turns this off.
        boolean disableDepositX5Log5550 = abTestService.getExpBoolean("ab_disable_deposit_tbs_log_5550", false);
        if (!disableDepositX5Log5550) {
            QbSdk.setTbsLogClient(new X5Log(appContext));
            MLog.i(TAG, "initX5, deposit tbs log to xlog");
        }

        // Settings are passed before initX5Environment, so they are in place when initialization
        // starts; the speedy classloader is always requested, the validity check only when its
        // experiment is on.
        HashMap<String, Object> map = new HashMap<>();
        boolean isValidX5KernelVersion = abTestService.getExpBoolean("ab_x5_check_tbs_validity_4480", false);
        if (isValidX5KernelVersion) {
            map.put(TBS_SETTINGS_CHECK_TBS_VALIDITY, true);
        }
        map.put(TBS_SETTINGS_USE_SPEEDY_CLASSLOADER, true);
        QbSdk.initTbsSettings(map);
        // An exception thrown here is only logged; the callback is invoked only from
        // onViewInitFinished.
        try {
            QbSdk.initX5Environment(appContext, new QbSdk.PreInitCallback() {
                @Override
                public void onCoreInitFinished() {
                    MLog.i(TAG, "");
                }

                @Override
                public void onViewInitFinished(boolean isX5Core) {
                    callback.onMessage(MSG_NAME_TBS_INIT_FINISHED, MSG_KEY_LOAD_X5_SUCCESS, isX5Core);
                }
            });
        } catch (Exception exception) {
            MLog.e(TAG, "", exception);
        }
    }

    public static String getCrashExtraMessage(Context context) {
        return WebView.getCrashExtraMessage(context);
    }

    /**
     * Always returns a wrapper; a null native callback makes it discard each received value.
     */
    public static <T> ValueCallback<T> getX5ValueCallback(final android.webkit.ValueCallback<T> nativeReceiveValueCallback) {
        ValueCallback<T> x5ReceiveValueCallback = new ValueCallback<T>() {
            @Override
            public void onReceiveValue(T value) {
                if (nativeReceiveValueCallback != null) {
                    nativeReceiveValueCallback.onReceiveValue(value);
                }
            }
        };
        return x5ReceiveValueCallback;
    }

    /**
     * Forwards the five download arguments in the same order; a null listener makes the wrapper
     * ignore downloads.
     */
    public static DownloadListener getX5DownloadListener(final android.webkit.DownloadListener downloadListener) {
        DownloadListener x5DownloadListener = new DownloadListener() {
            @Override
            public void onDownloadStart(String s, String s1, String s2, String s3, long l) {
                if (downloadListener != null) {
                    downloadListener.onDownloadStart(s, s1, s2, s3, l);
                }
            }
        };
        return x5DownloadListener;
    }

    /**
     * Each override passes the event and the view through to the delegate; with a null delegate
     * every boolean method returns false and the void methods do nothing.
     */
    public static WebViewCallbackClient getX5WebViewCallbackClient(final TouchEventDelegate touchEventDelegate) {
        WebViewCallbackClient x5WebViewCallbackClient = new WebViewCallbackClient() {
            @Override
            public boolean onTouchEvent(MotionEvent event, View view) {
                if (touchEventDelegate != null) {
                    return touchEventDelegate.onTouchEvent(event, view);
                }
                return false;
            }

            @Override
            public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view) {
                if (touchEventDelegate != null) {
                    return touchEventDelegate.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent, view);
                }
                return false;
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event, View view) {
                if (touchEventDelegate != null) {
                    return touchEventDelegate.dispatchTouchEvent(event, view);
                }
                return false;
            }

            @Override
            public void computeScroll(View view) {
                if (touchEventDelegate != null) {
                    touchEventDelegate.computeScroll(view);
                }
            }

            @Override
            public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view) {
                if (touchEventDelegate != null) {
                    touchEventDelegate.onOverScrolled(scrollX, scrollY, clampedX, clampedY, view);
                }
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event, View view) {
                if (touchEventDelegate != null) {
                    return touchEventDelegate.onInterceptTouchEvent(event, view);
                }
                return false;
            }

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt, View view) {
                if (touchEventDelegate != null) {
                    touchEventDelegate.onScrollChanged(l, t, oldl, oldt, view);
                }
            }

            @Override
            public void invalidate() {
                if (touchEventDelegate != null) {
                    touchEventDelegate.invalidate();
                }
            }
        };
        return x5WebViewCallbackClient;
    }

    public static String getX5DefaultUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    /**
     * Turns a file chooser activity result into selected URIs through the X5 helper.
     */
    public static Uri[] parseResult(int resultCode, Intent data) {
        return WebChromeClient.FileChooserParams.parseResult(resultCode, data);
    }

    /**
     * Adapts the app's find listener to the X5 interface, forwarding the match ordinal, the match
     * count and the done flag.
     */
    public static IX5WebViewBase.FindListener getX5FindListener(final garnolix.webkit.WebView.FindListener findListener) {
        return (activeMatchOrdinal, numberOfMatches, isDoneCounting) -> {
            if (findListener != null) {
                findListener.onFindResultReceived(activeMatchOrdinal, numberOfMatches, isDoneCounting);
            }
        };
    }

    public static void setWebContentsDebuggingEnabled(boolean enable) {
        WebView.setWebContentsDebuggingEnabled(enable);
    }

    /**
     * Returns null for any view that is not an X5WebViewImpl.
     */
    public static View getViewFromX5WebView(View x5WebView) {
        if (x5WebView instanceof X5WebViewImpl) {
            return ((X5WebViewImpl) x5WebView).getView();
        } else {
            return null;
        }
    }

    /**
     * Does nothing for other view types or when the X5 extension is null.
     */
    public static void invokeMiscMethod(View x5WebView, String methodName, Bundle args) {
        if (x5WebView instanceof X5WebViewImpl) {
            IX5WebViewExtension x5WebViewExtension = ((X5WebViewImpl) x5WebView).getX5WebViewExtension();
            if (x5WebViewExtension != null) {
                x5WebViewExtension.invokeMiscMethod(methodName, args);
            }
        }
    }

    /**
     * Tests the same two conditions snapshotWholePage relies on, so callers can check before
     * drawing.
     */
    public static boolean canSnapshotWholePage(View x5WebView) {
        return (x5WebView instanceof X5WebViewImpl) && ((X5WebViewImpl) x5WebView).getX5WebViewExtension() != null;
    }

    /**
     * Draws the whole page into the given canvas through the extension; a no-op wherever
     * canSnapshotWholePage returns false.
     */
    public static void snapshotWholePage(View x5WebView, Canvas canvas, boolean invalidation, boolean showVerticalScrollbar) {
        if (x5WebView instanceof X5WebViewImpl) {
            IX5WebViewExtension x5WebViewExtension = ((X5WebViewImpl) x5WebView).getX5WebViewExtension();
            if (x5WebViewExtension != null) {
                x5WebViewExtension.snapshotWholePage(canvas, invalidation, showVerticalScrollbar);
            }
        }
    }

    /**
     * Requires a non-null view; the pair holds the hit test's extra string first and its type
     * second.
     */
    public static Pair<String, Integer> getX5HitTestResultExtraAndType(X5WebViewImpl x5WebView) {
        WebView.HitTestResult hitTestResult = x5WebView.getHitTestResult();
        return Pair.create(hitTestResult.getExtra(), hitTestResult.getType());
    }
}
