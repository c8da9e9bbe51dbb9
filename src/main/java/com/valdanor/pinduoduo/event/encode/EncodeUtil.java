package com.valdanor.pinduoduo.event.encode;

import android.util.Log;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.event.error.ErrorReports;
import com.valdanor.pinduoduo.event.log.EventLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class EncodeUtil {

    /**
     * Null becomes "". A value that already looks percent-encoded is returned unchanged and
     * reported, so it is not escaped twice ("a%20b" would otherwise become "a%2520b").
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            if (!UrlSafeChars.isEncoded(value)) {
                return URLEncoder.encode(value, "UTF-8");
            } else {
                EventLogger.warnf("Track.EncodeUtil", "get encoded value %s", value);

                HashMap<String, String> errorData = new HashMap<>();
                NullSafeOps.safeMapPut(errorData, "value", value);
                ErrorReports.report(126, errorData);
                return value;
            }

        } catch (UnsupportedEncodingException e) {
            EventLogger.warnf("Track.EncodeUtil", "UnsupportedEncodingException e:%s", Log.getStackTraceString(e));
            // UTF-8 is always present, so this is a last resort using the platform default
            // charset.
            return UrlSafeChars.isEncoded(value) ? URLEncoder.encode(value) : value;
        } catch (IllegalArgumentException e) {
            EventLogger.warnf("Track.EncodeUtil", "IllegalArgumentException e:%s", Log.getStackTraceString(e));
            return URLEncoder.encode(value);
        }
    }
}
