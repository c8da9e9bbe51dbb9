package com.valdanor.pinduoduo.apm.common.upload;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.api.ActionCallback;
import com.valdanor.pinduoduo.apm.common.api.ApmConfig;
import com.valdanor.pinduoduo.apm.common.protocol.ExceptionType;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends apm reports (crash, ANR, lag, process exit) as JSON to the host's report url
 * ({@link ApmConfig#getUploadUrl()}). Sending happens on the apm worker thread; the callback
 * hears onComplete for a 2xx answer and onFailure with the HTTP code (or -1 when no answer came)
 * otherwise.
 */
public class HttpUploader {

    private static final String TAG = "Papm.HttpUploader";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static volatile OkHttpClient client;

    private static OkHttpClient client() {
        if (client == null) {
            synchronized (HttpUploader.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }

    /** Sends a report to the report url, gzip-compressed when asked. */
    public static void quickReport(JSONObject report, ActionCallback callback, boolean gzip) {
        quickReport(report, callback, PapmContext.getInstance().getConfig().getUploadUrl(), gzip);
    }

    /** Sends a report to the given url. */
    public static void quickReport(JSONObject report, ActionCallback callback, String url) {
        quickReport(report, callback, url, PapmContext.getInstance().getConfig().isGzipEnabled());
    }

    /** Sends a monitor (wrong) report to the report url. */
    public static void upload(JSONObject report, ActionCallback callback, boolean gzip) {
        quickReport(report, callback, gzip);
    }

    /** Sends an already built report text, with no one waiting on the result. */
    public static void quickUpload(final String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        final String url = PapmContext.getInstance().getConfig().getUploadUrl();
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                send(url, content, PapmContext.getInstance().getConfig().isGzipEnabled(), null);
            }
        });
    }

    /** Adds data to an event already reported (a crash or ANR) under its id. */
    public static void reportEvent(String id, ExceptionType type, Map<String, String> extras) {
        if (TextUtils.isEmpty(id) || type == null) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("id", id);
            event.put("type", type.name());
            event.put("event", "extra_info");
            event.put("extras", extras == null ? new JSONObject() : new JSONObject(extras));
            quickUpload(event.toString());
        } catch (Exception e) {
            Log2.warnWithCause(TAG, "reportEvent error", e);
        }
    }

    private static void quickReport(final JSONObject report, final ActionCallback callback, final String url, final boolean gzip) {
        if (report == null) {
            if (callback != null) {
                callback.onFailure(-1, "report is null");
            }
            return;
        }
        final String content = report.toString();
        WorkThreadManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                send(url, content, gzip, callback);
            }
        });
    }

    /** Posts the content to the url on the calling thread and tells the callback the outcome. */
    static void send(String url, String content, boolean gzip, ActionCallback callback) {
        if (TextUtils.isEmpty(url)) {
            Log2.warn(TAG, "no upload url, report not sent");
            if (callback != null) {
                callback.onFailure(-1, "no upload url");
            }
            return;
        }
        int code = -1;
        String error;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            byte[] body = content.getBytes(UTF8);
            if (gzip) {
                body = gzip(body);
                builder.header("Content-Encoding", "gzip");
            }
            Map<String, String> headers = PapmContext.getInstance().getConfig().getCustomHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        builder.header(header.getKey(), header.getValue());
                    }
                }
            }
            builder.post(RequestBody.create(JSON, body));
            Response response = client().newCall(builder.build()).execute();
            try {
                code = response.code();
                if (response.isSuccessful()) {
                    Log2.debug(TAG, "upload success: " + url);
                    if (callback != null) {
                        callback.onComplete();
                    }
                    return;
                }
                error = response.body() == null ? response.message() : response.body().string();
            } finally {
                response.close();
            }
        } catch (Exception e) {
            error = String.valueOf(e);
        }
        Log2.warn(TAG, "upload failed, code: " + code + ", error: " + error);
        if (callback != null) {
            callback.onFailure(code, error);
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = new GZIPOutputStream(out);
        try {
            gzipOut.write(data);
        } finally {
            gzipOut.close();
        }
        return out.toByteArray();
    }
}
