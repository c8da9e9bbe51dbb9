/*
 * Holds fixed SDK and accepted core version values, plus a default user agent string that is built
 * once from the engine provider and cached in memory.
 */
package meco.core;

import android.content.Context;
import android.text.TextUtils;

import meco.logger.MLog;
import meco.webkit.WebViewFactory;

public final class VersionInfo {
    public static int getSdkVersionCode() {
        return 7;
    }

    public static String getCoreVersion() {
        return "0.0.52";
    }

    /**
     * 默认 UA 的内存缓存
     **/
    private static volatile String userAgentCache;

    public static String getUserAgent(Context context) {
        // Only a non-empty cached value is returned, so an empty result from the build below would
        // be rebuilt on the next call.
        String ua = userAgentCache;
        if (!TextUtils.isEmpty(ua)) {
            MLog.i("Meco.VersionInfo", "getDefaultUserAgent: return mem cache");
            return ua;
        }
        MLog.i("Meco.VersionInfo", "getDefaultUserAgent: real get");

        ua = WebViewFactory.getProvider().getStatics()
                .getDefaultUserAgent(context);
        // Appends the component's version and the SDK code, giving a suffix such as "
        // MecoCore/<component version> MecoSDK/7".
        ua += " MecoCore/" + InternalMeco.getInstance().getCoreVersion() + " MecoSDK/" + InternalMeco.getInstance().getSdkVersion();
        userAgentCache = ua;
        return ua;
    }
}
