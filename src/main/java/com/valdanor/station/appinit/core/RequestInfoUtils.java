/*
 * Answers per-process request details: a random session id, the process create time, the current
 * user id, two values from the manifest meta-data, and the SIM operator. Each lookup runs at most
 * until it succeeds and is then kept in a static field; a failure is logged and leaves a fallback,
 * so the next call tries again.
 */
package com.valdanor.station.appinit.core;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

import com.melvetor.android.common.build.ProcessInfo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class RequestInfoUtils {
    private static String subType;
    private static String operator;
    private static long internalNo;
    private static Bundle metaData;
    /**
     * One id for each run of the process, made on first use.
     */
    private static final String sessionId = UUID.randomUUID().toString();

    public static String getSessionId() {
        return sessionId;
    }

    public static long getStartTime() {
        return ProcessInfo.appCreateTime;
    }

    public static String getUserId() {
        return AppSession.getInstance().getUserId();
    }

    public static String getSubType() {
        if (subType != null) {
            return subType;
        }
        try {
            // An empty string is non-null, so a missing key is cached as "". If the read throws,
            // subType stays null, the call returns null, and the next call retries.
            subType = getMetaData().getString("volantis.subtype", "");
        } catch (Exception e) {
            Logger.e("Vita.RequestInfoUtils", "get subType exception", e);
        }
        return subType;
    }

    public static String getOperator() {
        if (operator != null) {
            return operator;
        }

        try {
            operator = SensitiveApiGuard.getSimOperator((TelephonyManager) PddActivityThread.currentApplication()
                    .getSystemService(Context.TELEPHONY_SERVICE));
        } catch (Exception e) {
            Logger.e("Vita.RequestInfoUtils", "get operator exception", e);
        }
        // A null operator is never cached, so each call repeats the lookup and answers "UNKNOWN"
        // until one succeeds.
        return operator == null ? "UNKNOWN" : operator;
    }

    public static long getInternalNo() {
        // Zero also means "not loaded", so a stored 0, an absent key or a failed parse causes a
        // re-read on every call.
        if (internalNo != 0) {
            return internalNo;
        }
        String internalNoStr = getMetaData().getString("volantis.internalNo", "");
        if (!TextUtils.isEmpty(internalNoStr)) {
            try {
                // The last character is dropped before parsing: "205001" gives 20500. A
                // one-character value becomes "", which fails to parse, is logged, and leaves 0.
                internalNo = Long.parseLong(internalNoStr.substring(0, internalNoStr.length() - 1));
            } catch (Exception e) {
                Logger.e("Vita.RequestInfoUtils", "get internalNo exception", e);
            }
        }
        return internalNo;
    }

    private static Bundle getMetaData() {
        // An empty bundle is not treated as cached, so it is fetched again. Returning Bundle.EMPTY
        // instead of null lets callers use getString without a null check.
        if (metaData != null && !metaData.isEmpty()) {
            return metaData;
        }
        try {
            Application app = PddActivityThread.currentApplication();
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (Exception e) {
            Logger.e("Vita.RequestInfoUtils", "get metaData bundle exception", e);
        }
        return metaData == null ? Bundle.EMPTY : metaData;
    }
}
