/*
 * Wraps Uri.getQueryParameter so that a null Uri or key, or a non-hierarchical Uri, yields an
 * empty string plus a crash report instead of an exception.
 */
package com.valdanor.pinduoduo.aop_defensor;

import android.net.Uri;

import com.valdanor.pinduoduo.aop_defensor.report.CrashDefensorHandler;

public class UriParamGuard {
    public static String getQueryParameterSafe(Uri uri, String param_key) {
        if(uri == null || param_key == null) {
            RuntimeException runtimeException = new NullPointerException("Uri.getQueryParameter(String key) throw NullPointerException.");
            CrashDefensorHandler.reportCrash(101, runtimeException.getMessage(), runtimeException);
            return "";
        }
        try {
            // When the key is absent, Uri returns null here, so callers can still receive null;
            // only the guarded failure cases map to the empty string.
            return uri.getQueryParameter(param_key);
        } catch (UnsupportedOperationException e) {
            // Uri throws this for opaque, non-hierarchical URIs; it is reported as crash type 108.
            CrashDefensorHandler.reportCrash(108, "Uri.getQueryParameter(String key) throw UnsupportedOperationException.", e);
            return "";
        }
    }

    public static String getQueryParameter(Uri uri, String param_key) {
        return getQueryParameterSafe(uri, param_key);
    }
}
