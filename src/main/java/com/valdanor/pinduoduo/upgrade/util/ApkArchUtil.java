/*
 * Determines which CPU architecture the installed APK targets, as reported by DeviceUtils, and
 * caches it in a static field. A flow-control switch can turn the lookup off. getSupportedAbi
 * separately names the ABI preferred on this device.
 */
package com.valdanor.pinduoduo.upgrade.util;

import android.app.PddActivityThread;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.util.DeviceUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApkArchUtil {
    private static final String TAG = "Upgrade.ApkArchUtil";
    private static String cachedApkArch = "";

    public static String getApkArch() {
        // Checked before the cache, so the switch applies even after a value was cached; the
        // caller then gets an empty string.
        if (AbTest.instance().isFlowControl("not_support_multi_architecture", false)) {
            Logger.i(TAG, "not_support_multi_architecture");
            return "";
        }
        if (!TextUtils.isEmpty(cachedApkArch)) return cachedApkArch;

        cachedApkArch = DeviceUtils.getApkArch(PddActivityThread.getApplication());
        if (TextUtils.isEmpty(cachedApkArch)) {
            Logger.e(TAG, "get apkArch failed");
            // 缺省降级处理，上报监控指标
            Map<String, String> tags = new HashMap<>();
            NullSafeOps.safeMapPut(tags, "event", "failed_apk_arch");
            TrackerReporter.report(10295L, null, tags, null, null);

            // Fallback: the device's ABI list stands in for the APK's; SUPPORTED_ABIS exists only
            // from Lollipop, older devices use CPU_ABI and CPU_ABI2.
            List<String> abiList = new ArrayList();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Collections.addAll(abiList, Build.SUPPORTED_ABIS);
            }
            if (NullSafeOps.safeListSize(abiList) == 0) {
                abiList.add(Build.CPU_ABI);
                abiList.add(Build.CPU_ABI2);
            }
            // A list containing arm64-v8a anywhere, e.g. ["arm64-v8a", "armeabi-v7a"], yields
            // "ARM64", otherwise "ARM32"; this fallback never yields "ALL".
            cachedApkArch = abiList.contains("arm64-v8a") ? "ARM64" : "ARM32";
        }
        return cachedApkArch;
    }

    public static String getSupportedAbi() {
        return DeviceUtils.isArm64() ? "arm64-v8a" : "armeabi-v7a";
    }
}
