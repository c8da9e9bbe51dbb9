/*
 * Decides whether an outgoing OkHttp request needs signing headers and, if so, computes them and
 * sets them on the builder. applySignature checks needsSignature, which matches the request path
 * against a set of paths built from remote configuration, with a built-in JSON list as the
 * default, and held in a volatile static field. The set is loaded once, together with a config
 * listener that rebuilds it, or reloaded on every check while an AB switch is on.
 * addSignatureHeaders gathers the POST body bytes and the first AccessToken header.
 * obtainSignatureHeaders adds the path, query bytes, app version and a timestamp, and has a native
 * routine fill the header map. Any failure is logged and the request goes out unsigned.
 */
package com.valdanor.station.appinit.core;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils;
import com.valdanor.pinduoduo.secure.SecureNative;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.FormBody;
import okio.Buffer;

public class ApiSignatureProcessor {

    private static final String TAG = "ApiSignatureProcessor";

    /**
     * Replaced by a single assignment in loadSignatureUrls and never changed after that, so
     * readers see either the old set or the new one. Being volatile makes a set built on one
     * thread visible to the others.
     */
    private static volatile HashSet<String> signatureUrlSet;

    /**
     * Expects the builder to come from this same request. Headers are added only when the request
     * path is in the signature set.
     */
    public static void applySignature(Request.Builder builder, Request request) {
        if(needsSignature(request)) {
            addSignatureHeaders(builder, request);
        }
    }

    /**
     * Returns true only when the path that HeraNetUtils.getPath extracts from the URL is in the
     * set. Any exception, whether in loading or in matching, is logged and gives false.
     */
    public static boolean needsSignature(Request request) {
        try {
            String requestPath = HeraNetUtils.getPath(request.url().toString());
            // With this switch on, configuration is re-read and parsed on every request instead of
            // relying on the listener.
            if (AbTest.isTrue("ab_signature_always_sync_32600", false)) {
                loadSignatureUrls();
            } else if (signatureUrlSet == null) {
                // Double-checked locking: the outer null test avoids taking the lock once the set
                // exists. The inner test lets only the first thread register the listener and
                // load.
                synchronized (ApiSignatureProcessor.class) {
                    if (signatureUrlSet == null) {
                        PLog.i(TAG, "init sSignatureConfigurationSet and registerListener");
                        // Each change to the config key rebuilds the set, so later requests use
                        // the new paths without a restart.
                        Configuration.getInstance().registerListener("station_basekit.quickcall_signature_url_list", new ConfigChangeListener() {
                            @Override
                            public void onConfigChanged(String k, String s, String v) {
                                PLog.i(TAG, "signature list onConfigChanged: " + v);
                                loadSignatureUrls();
                            }
                        });
                        // The load comes after the listener is registered, so a change published
                        // in between is still applied by the listener.
                        loadSignatureUrls();
                    }
                }
            }
            // Matching is exact string equality. For example, "/api/orion/op/cabinet/out/batch"
            // does not match "/api/orion/op/cabinet/out/batch/v2", and it does not match the same
            // path with a trailing slash.
            return signatureUrlSet.contains(requestPath);
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Reads the config value, parses it as a JSON array of strings and publishes a new set. The
     * 16-path default is used when the key has no value.
     */
    public static void loadSignatureUrls() {
        final String DEFAULT_SIGNATURE_URL_LIST = "[\"/api/orion/op/cabinet/in/new\","
                + "\"/api/orion/op/communicated/create/new\","
                + "\"/api/orion/op/candidate/package/in\","
                + "\"/api/orion/op/candidate/package/batch/in\","
                + "\"/api/orion/op/cabinet/out/scan/aio\","
                + "\"/api/orion/op/cabinet/out/batch/scan/aio\","
                + "\"/api/orion/op/cabinet/out/batch\","
                + "\"/api/orion/op/cabinet/out/wb\","
                + "\"/api/orion/op/cabinet/out/photo\","
                + "\"/api/orion/op/cabinet/out/batch/v2\","
                + "\"/logistics/codelivery/scan_upload/in_cabinet\","
                + "\"/logistics/codelivery/package_manage/in_cabinet\","
                + "\"/logistics/codelivery/package_manage/sign\","
                + "\"/logistics/codelivery/scan_upload/sign\","
                + "\"/logistics/codelivery/action/package/ocr_scan\","
                + "\"/logistics/codelivery/action/pre_action/data\"]";
        String signature_list = Configuration.getInstance().getConfiguration("station_basekit.quickcall_signature_url_list", DEFAULT_SIGNATURE_URL_LIST);
        List<String> signatureConfigurationList = JSONFormatUtils.fromJson2List(signature_list, String.class);
        signatureUrlSet = new HashSet<>(signatureConfigurationList);
        PLog.i(TAG, "signatureConfigurationList: " + signatureConfigurationList);
    }
    /**
     * Any Throwable is caught and logged, so a signing failure never stops the request. The
     * builder then keeps the headers it already had.
     */
    private static void addSignatureHeaders(Request.Builder builder, Request request) {
        try {
            byte[] bodyBytes = null;
            RequestBody requestBody = request.body();
            // Only POST bodies are read. For every other method the signer receives a null body.
            // The body is copied through an okio Buffer to get its bytes.
            if (requestBody != null && request.method().equalsIgnoreCase("POST")) {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                bodyBytes = buffer.readByteArray();
            }

            String token = null;
            // Only the first AccessToken value is signed. Extra values just trigger a warning log.
            List<String> tokens = request.headers().values("AccessToken");
            if (tokens != null && !tokens.isEmpty()) {
                token = tokens.get(0);
                if (tokens.size() > 1) {
                    PLog.w(TAG, "request:%s, token more than 1", request.url());
                }
            }
            // The last argument tells the signer whether the body is an OkHttp FormBody.
            HashMap<String, String> signatureHeaders = obtainSignatureHeaders(request.url().toString(), bodyBytes, token, request.body() instanceof FormBody);
            if (signatureHeaders != null && !signatureHeaders.isEmpty()) {
                // builder.header replaces any existing header with the same name, so each
                // signature header ends up with exactly one value.
                for (String headerKey : signatureHeaders.keySet()) {
                    builder.header(headerKey, signatureHeaders.get(headerKey));
                }
            }
        } catch (Throwable e) {
            PLog.e(TAG, "wrapSignature occur exception:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * Returns null when the URL is empty, or when the AB switch is on and there is no body.
     * Otherwise it returns a map, which is empty if URI parsing or the native call fails.
     */
    private static HashMap<String, String> obtainSignatureHeaders(String httpUrl, byte[] body, String token, boolean isFormPost) {
        if (TextUtils.isEmpty(httpUrl)) {
            PLog.e(TAG, "obtainHeaders httpUrl is null");
            return null;
        }
        // With this switch on, requests without a POST body, such as GET, are left unsigned.
        if(AbTest.isTrue("ab_get_request_no_signature_32100", false) && body == null) {
            PLog.e(TAG, "obtainHeaders body is null");
            return null;
        }
        HashMap<String, String> signatureHeaders = new HashMap<>();
        // Start time is used only to log how long signing took.
        long start = TimeStamp.getRealLocalTimeV2();
        try {
            Uri uri = Uri.parse(httpUrl);
            if (uri == null) {
                PLog.e(TAG, "obtainHeaders uri is null. url:%s", httpUrl);
                return signatureHeaders;
            }

            String path = uri.getPath();
            byte[] params = null;
            // Android's Uri.getQuery returns the decoded query, or null when there is none. In the
            // null case params stays null.
            String paramStr = uri.getQuery();
            if (paramStr != null) {
                params = paramStr.getBytes();
            }

            // The native routine writes its headers straight into signatureHeaders. The timestamp
            // string is taken fresh here and is separate from the start time.
            SecureNative.i(token, AppInfo.versionName, String.valueOf(TimeStamp.getRealLocalTimeV2()), path, params, body, isFormPost, signatureHeaders);
            // The token is masked before it reaches the log.
            PLog.i(TAG, "token:%s, url:%s, path:%s, seHeader:%s, cost:%d",
                    HeraNetUtils.maskToken(token), httpUrl, path, signatureHeaders, TimeStamp.getRealLocalTimeV2() - start);
        } catch (Throwable e) {
            // The map is still returned after a failure and may hold whatever entries were written
            // before it.
            PLog.e(TAG, Log.getStackTraceString(e));
        }
        return signatureHeaders;
    }
}
