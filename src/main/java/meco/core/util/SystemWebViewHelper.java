/*
 * Decides once per process whether the APK symbolic-link path is used, and caches the answer. It
 * needs a context, API 31 or higher, a target SDK that passes isTargetSdkMatched, and
 * isUseMecoOnAndroidS, which returns true. Any exception during the check is logged and caches
 * false.
 */
package meco.core.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.common.util.MecoProcessUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import meco.logger.MLog;

public class SystemWebViewHelper {
    /**
     * Null until the first shouldUseApkSymbolicLink call, then the cached answer; volatile makes a
     * newly set value visible to other threads.
     */
    private static volatile AtomicBoolean symbolicLinkEnabled;

    public static boolean isUseMecoOnAndroidS() {
        final boolean shouldUseApkSymbolicLink = true;
        MLog.i("Meco.AndroidSAdaptUtil", "abUseMecoOnAndroidS, return " + shouldUseApkSymbolicLink);
        return shouldUseApkSymbolicLink;
    }

    public static boolean shouldUseApkSymbolicLink() {
        if (symbolicLinkEnabled != null) {
            return symbolicLinkEnabled.get();
        }
        try {
            Context context = MecoProcessUtils.getContext();
            // The conditions short-circuit left to right, so a null context or an API level below
            // 31 never reaches the target SDK check.
            symbolicLinkEnabled = new AtomicBoolean(context != null &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    isTargetSdkMatched(context) &&
                    isUseMecoOnAndroidS());
            MLog.i("Meco.AndroidSAdaptUtil", "shouldUseApkSymbolicLink, shouldUseApkSymbolicLink: %b", symbolicLinkEnabled.get());
            return symbolicLinkEnabled.get();
        } catch (Exception e) {
            MLog.i("Meco.AndroidSAdaptUtil", "shouldUseApkSymbolicLink, e:", e);
        }
        symbolicLinkEnabled = new AtomicBoolean(false);
        return symbolicLinkEnabled.get();
    }

    /**
     * Three listed brands, compared lowercased, need target SDK 30 (R) or higher, and every other
     * brand needs 29 (Q). An app targeting 29 therefore passes on other brands but fails on a
     * listed one.
     */
    private static boolean isTargetSdkMatched(Context context) {
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        MLog.i("Meco.AndroidSAdaptUtil", "targetSdkVersionMatched, targetSdkVersion: %d", targetSdkVersion);
        int minTargetSdkVersion;
        if (TextUtils.equals(Build.BRAND.toLowerCase(), "oppo") || TextUtils.equals(Build.BRAND.toLowerCase(), "huawei")
                || TextUtils.equals(Build.BRAND.toLowerCase(), "honor")) {
            minTargetSdkVersion = Build.VERSION_CODES.R;
            MLog.i("Meco.AndroidSAdaptUtil", "targetSdkVersionMatched, minTargetSdkVersion: %d, because brand is oppo or huawei or honor", minTargetSdkVersion);
        } else {
            minTargetSdkVersion = Build.VERSION_CODES.Q;
            MLog.i("Meco.AndroidSAdaptUtil", "targetSdkVersionMatched, minTargetSdkVersion: %d, because brand is not oppo or huawei or honor", minTargetSdkVersion);
        }
        boolean targetSdkVersionMatched = targetSdkVersion >= minTargetSdkVersion;
        MLog.i("Meco.AndroidSAdaptUtil", "targetSdkVersionMatched, targetSdkVersionMatched: %b", targetSdkVersionMatched);
        return targetSdkVersionMatched;
    }
}
