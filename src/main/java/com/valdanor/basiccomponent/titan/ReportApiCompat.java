/*
 * Keeps per-task request and response details for long-link API calls while monitoring is switched
 * on. onApiStart stores an entry keyed by task id holding request headers, method and two values
 * from extraInfo. onApiEnd takes that entry out, adds codes, response headers and optionally a
 * copy of the body, then puts it back. getAndRemoveCodeInfo hands the finished entry to a consumer
 * and drops it from the map. All three lock on the class, and a task with no recorded onApiStart
 * gets no entry.
 */
package com.valdanor.basiccomponent.titan;

import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportApiCompat {
    private final static String TAG = "ReportApiCompat";

    /**
     * Holds at most one entry per task id; only getAndRemoveCodeInfo drops an entry for good.
     */
    private static ConcurrentHashMap<Long, ApiResultCodeInfo> taskIdCodeInfoMap = new ConcurrentHashMap<>();
    /**
     * Off by default, so both callbacks do nothing until setEnableMonitorLongLinkResult(true) is
     * called.
     */
    private static boolean enableMonitorLongLinkResult = false;

    public static void setEnableMonitorLongLinkResult(boolean enable) {
        ReportApiCompat.enableMonitorLongLinkResult = enable;
        Logger.info(TAG, "setEnableMonitorLongLinkResult:%s", enable);
    }

    public static synchronized void onApiStart(long taskId, String method, Map<String, ArrayList<String>> requestHeader, Map<String, String> extraInfo) {
        if (!enableMonitorLongLinkResult) {
            return;
        }
        ApiResultCodeInfo resultCodeInfo = new ApiResultCodeInfo();
        if (requestHeader != null) {
            // Copies the map but not the header lists inside it, so the stored lists are the
            // caller's own objects.
            resultCodeInfo.reqHeaders = new HashMap<>(requestHeader);
        } else {
            Logger.warn(TAG, "onApiStart taskId:%d requestHeader null", taskId);
        }

        resultCodeInfo.method = method;

        if (extraInfo != null) {
            resultCodeInfo.apiPlatform = (String) SafeCalls.get(extraInfo, "apiPlatform");
            resultCodeInfo.traceId = (String) SafeCalls.get(extraInfo, "TraceId");
        }

        SafeCalls.put(taskIdCodeInfoMap, taskId, resultCodeInfo);
        Logger.verbose(TAG, "onApiStart taskId:%d, requestHeader:%s", taskId, requestHeader);
    }

    public static synchronized void onApiEnd(long taskId, int errorCode, int statusCode, HashMap<String, ArrayList<String>> respHeader, byte[] originBytes) {
        if (!enableMonitorLongLinkResult) {
            return;
        }
        // The entry is put back after this, so a second onApiEnd for the same task finds it again
        // and overwrites its codes.
        ApiResultCodeInfo resultCodeInfo = taskIdCodeInfoMap.remove(taskId);
        if (resultCodeInfo == null) {
            Logger.warn(TAG, "onApiEnd taskId:%d, errorCode:%d, statusCode:%d, but not found int taskIdCodeInfoMap", taskId, errorCode, statusCode);
            return;
        }
        resultCodeInfo.errorCode = errorCode;
        resultCodeInfo.statusCode = statusCode;
        if (originBytes != null && originBytes.length > 0) {
            int length = originBytes.length;
            // The body is copied only while this experiment flag is on, with true as its default
            // argument; otherwise originBytes stays null. The copy keeps later changes to the
            // caller's array out of the stored info.
            if (AbTest.isTrue("ab_enable_arraycopy_for_bizcode_56100", true)) {
                byte[] copyBytes = new byte[length];
                System.arraycopy(originBytes, 0, copyBytes, 0, length);
                resultCodeInfo.setOriginBytes(copyBytes);
            }
        }
        if (respHeader != null) {
            resultCodeInfo.respHeaders = new HashMap<>(respHeader);
        }
        SafeCalls.put(taskIdCodeInfoMap, taskId, resultCodeInfo);
        Logger.debug(TAG, "onApiEnd taskId:%d, resultCodeInfo:%s", taskId, resultCodeInfo.toString());
    }

    /**
     * Returns null when the task was never recorded or was already taken.
     */
    public synchronized static ApiResultCodeInfo getAndRemoveCodeInfo(long taskId) {
        return taskIdCodeInfoMap.remove(taskId);
    }

    /**
     * Codes of -1 mean onApiEnd has not filled this entry.
     */
    public final static class ApiResultCodeInfo {
        public int errorCode = -1;
        public int statusCode = -1;
        public HashMap<String, ArrayList<String>> reqHeaders;
        public HashMap<String, ArrayList<String>> respHeaders;
        public String apiPlatform = "";
        public String traceId = "";
        private byte[] originBytes = null;
        public String method = "";

        public String getMethod() {
            return method;
        }

        public byte[] getOriginBytes() {
            return originBytes;
        }

        private void setOriginBytes(byte[] originBytes) {
            this.originBytes = originBytes;
        }

        /**
         * Reads the first value of the "x-b3-trace" response header and parses the part before the
         * first "|" as a boolean. Example: "true|abc" splits into "true" and "abc", and "true" is
         * parsed. Missing headers or an empty list give false.
         */
        public boolean isTracedByServer() {
            if (respHeaders == null || respHeaders.isEmpty()) {
                return false;
            }
            ArrayList<String> xB3TraceList = SafeCalls.get(respHeaders, "x-b3-trace");
            String xB3TraceVal = xB3TraceList != null && !xB3TraceList.isEmpty() ? (String) SafeCalls.get(xB3TraceList, 0) : null;
            boolean isTraced = false;
            if (xB3TraceVal != null) {
                String[] splitArray = TextUtils.split(xB3TraceVal, "\\|");
                if (splitArray != null && splitArray.length > 0) {
                    String traceVal = splitArray[0];
                    isTraced = SafeCalls.parseBooleanSafely(traceVal);
                }
            }
            Logger.verbose(TAG, "isTraced:%s, xB3TraceVal:%s, traceId:%s", isTraced, xB3TraceVal, getTraceId());
            return isTraced;
        }

        /**
         * Returns the first "x-b3-ptracer" request header value, or null when the headers or that
         * list are absent. It does not read the traceId field taken from extraInfo.
         */
        public String getTraceId() {
            String xB3PTraceIdVal = null;
            if (reqHeaders == null || reqHeaders.isEmpty()) {
                return xB3PTraceIdVal;
            }
            ArrayList<String> xB3PTraceIdList = SafeCalls.get(reqHeaders, "x-b3-ptracer");
            if (xB3PTraceIdList != null && !xB3PTraceIdList.isEmpty()) {
                xB3PTraceIdVal = (String) SafeCalls.get(xB3PTraceIdList, 0);
            }
            return xB3PTraceIdVal;
        }

        /**
         * Leaves out method, traceId and the body bytes.
         */
        @Override
        public String toString() {
            return "ApiResultCodeInfo{" +
                    "errorCode=" + errorCode +
                    ", statusCode=" + statusCode +
                    ", reqHeaders=" + reqHeaders +
                    ", respHeaders=" + respHeaders +
                    ", apiPlatform=" + apiPlatform +
                    '}';
        }
    }
}
