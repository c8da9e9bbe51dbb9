/*
 * Sends telemetry events as JSON POST requests, with the build and send done as tasks posted to
 * BackgroundHandler. sample rolls once per call to decide whether sampled events are sent, and
 * sets the patch version tag. Each report method logs the event, then either drops it (sampled
 * variants while sampling is off) or queues a ReportTask. A task builds tags, extras and long
 * values, wraps them in an envelope with time, a random number and a CRC32, and posts them over
 * HttpURLConnection. Costs measured here are milliseconds since startTime, and a shared counter
 * stops sending after twenty requests.
 */
package com.android.efix.load;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.BuildInfo;
import com.android.efix.EfixAdapterHolder;
import com.android.efix.EfixEnvironment;
import com.android.efix.EfixLogger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

class EventReporter {

    private static final String TAG = "EfixReporter";

    public static final String KEY_LOAD_COST_MS = "cost_time";

    /**
     * Start point for elapsedRealtime costs. Callers must set it from the same clock; while it is
     * still 0, costs are measured from boot.
     */
    public static long startTime;
    /**
     * Stays "0" until sample turns reporting on. It is sent as custom_patch_version in every
     * payload, including unsampled events.
     */
    private static String patchVersionTag = "0";

    /**
     * False until sample enables it, so sampled events are dropped before that; the NoSample
     * methods ignore this flag.
     */
    private static boolean reportEnabled;

    /**
     * rate is per thousand: nextInt(1000) gives 0..999, so rate 5 sends about 0.5% of the time, 0
     * never, and 1000 or more always. Each call rolls again. A false roll turns reporting off but
     * keeps the previous version tag.
     */
    static void sample(int rate, long patchVersion) {
        reportEnabled = new Random().nextInt(1000) < rate;
        if (reportEnabled) {
            patchVersionTag = String.valueOf(patchVersion);
        }
    }

    static void reportEvent(String event) {
        EfixLogger.infoFormat(TAG, "report event: %s.", event);
        if (!reportEnabled) {
            return;
        }
        long cost = SystemClock.elapsedRealtime() - startTime;
        enqueue(new ReportTask(event, cost));
    }

    /**
     * The caller supplies cost here instead of it being measured from startTime.
     */
    static void reportEventWithExtra(String event, String k, String v, long cost) {
        EfixLogger.infoFormat(TAG, "report event: %s, %s, %s.", event, k, v);
        if (!reportEnabled) {
            return;
        }
        enqueue(new ReportTask(event, k, v, cost));
    }

    static void reportEventMaps(String event, Map<String, String> tags, Map<String, Long> longs) {
        EfixLogger.infoFormat(TAG, "report event: %s, %s, %s.", event, tags, longs);
        if (!reportEnabled) {
            return;
        }
        enqueue(new ReportTask(event, tags, longs));
    }

    /**
     * Queued whatever reportEnabled says, even if sample never ran.
     */
    static void reportNoSampleEvent(String event) {
        long cost = SystemClock.elapsedRealtime() - startTime;
        EfixLogger.infoFormat(TAG, "reportNoSample event: %s.", event);
        enqueue(new ReportTask(event, cost));
    }

    static void reportNoSampleEventWithExtra(String event, String k, String v, long cost) {
        EfixLogger.infoFormat(TAG, "reportNoSample event: %s, %s, %s, %s.", event, k, v, cost);
        enqueue(new ReportTask(event, k, v, cost));
    }

    private static void enqueue(ReportTask runnable) {
        // The JSON build and the HTTP post happen when BackgroundHandler runs the task, not inside
        // the report call.
        BackgroundHandler.post2(runnable);
    }

    /**
     * Counts post attempts for the life of the process and is never reset, so once it passes 20
     * every later task is dropped.
     */
    private static int reportCount = 0;
    private static String cachedPid;

    
    /**
     * A non-empty patch version from the adapter is cached. A null or empty result is stored as ""
     * and fetched again on the next call, because of the isEmpty check.
     */
    private static String getPid() {
        if (TextUtils.isEmpty(cachedPid)) {
            cachedPid = EfixAdapterHolder.getAdapter().getPatchVersion();
        }
        if (cachedPid == null) {
            cachedPid = "";
        }
        return cachedPid;
    }

    /**
     * Holds one event's name, string tags and long values until run sends them.
     */
    private static class ReportTask implements Runnable {
        private final String name;
        private final Map<String, String> tags;
        private final Map<String, Long> longValues;

        ReportTask(String name, long cost) {
            this(name, null, null, cost);
        }

        /**
         * A null or empty k leaves tags null, so no custom extra is added, while cost always goes
         * into the long values as cost_time. For example, k "errMsg", v "0", cost 0 gives tags
         * {errMsg=0} and long values {cost_time=0}.
         */
        ReportTask(String name, String k, String v, long cost) {
            Map<String, String> tags = null;
            if (!TextUtils.isEmpty(k)) {
                tags = new HashMap<>();
                tags.put(k, v);
            }

            Map<String, Long> longs = new HashMap<>();
            longs.put(KEY_LOAD_COST_MS, cost);

            this.name = name;
            this.tags = tags;
            this.longValues = longs;
        }

        /**
         * The maps are stored by reference without copying, so changes a caller makes before run
         * change what is sent.
         */
        ReportTask(String name, Map<String, String> ts, Map<String, Long> ls) {
            this.name = name;
            this.tags = ts;
            this.longValues = ls;
        }


        /**
         * tag gets fixed device, build and process fields. extra gets a formatted local timestamp,
         * the build timestamp and the caller's tags; a caller key with the same name overwrites
         * one of those. Each non-null long becomes {"values":[n]} under its key, and null longs
         * are skipped.
         */
        private void sendJson(String event, Map<String, String> tagMaps, Map<String, Long> longValuesMaps) {
            try {
                // EVENT CUSTOM EXTRA TAG 内容。
                JSONObject tag = new JSONObject();

                tag.put("custom_event", event);
                tag.put("custom_patch_version", patchVersionTag);
                tag.put("pid", getPid());
                tag.put("internalNo", String.valueOf(AppBuildConfig.buildTimestamp));
                tag.put("custom_device", Build.BRAND);
                tag.put("model", Build.MODEL);
                tag.put("custom_os_v", BuildInfo.SDK_VERSION);
                tag.put("process", EfixUtils.processName);

                JSONObject extra = new JSONObject();
                extra.put("biz_svr_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
                extra.put("internal_no", String.valueOf(AppBuildConfig.buildTimestamp));

                if (tagMaps != null) {
                    for (String key : tagMaps.keySet()) {
                        extra.put(key, tagMaps.get(key));
                    }
                }

                JSONObject lValues = new JSONObject();
                if (longValuesMaps != null) {
                    for (String key : longValuesMaps.keySet()) {
                        Long value = longValuesMaps.get(key);
                        if (value == null) {
                            continue;
                        }
                        JSONArray valuesInner = new JSONArray();
                        valuesInner.put(value.longValue());
                        JSONObject valuesOuter = new JSONObject();
                        valuesOuter.put("values", valuesInner);
                        lValues.put(key, valuesOuter);
                    }
                }

                String json = buildParams(tag, extra, lValues);
                postJson(json);
            } catch (Exception ex) {
                EfixLogger.errorWithThrowable(TAG, "report exception", ex);
            }
        }

        /**
         * Errors are logged and the partly filled params are still serialized, so a failure midway
         * can post an envelope that lacks datas.
         */
        private String buildParams(JSONObject tag, JSONObject extra, JSONObject lValues) {
            JSONObject params = new JSONObject();
            try {
                EfixEnvironment env = EfixAdapterHolder.getEnvironment();
                params.put("version", env.getVersionCode());
                long c = System.currentTimeMillis();
                params.put("report_time_ms", c);
                // crc32 is the CRC32 of the string "<report_time_ms>-<rand_num>" in the default
                // charset; for example, time 1000 and random 42 hash "1000-42".
                int r = new Random().nextInt(1000000);
                params.put("rand_num", r);
                byte[] bytes = (c + "-" + r).getBytes();
                CRC32 crc32 = new CRC32();
                crc32.update(bytes);
                params.put("crc32", crc32.getValue());

                params.put("biz_side", env.getAppType().label);
                params.put("app", String.valueOf(env.getAppType().code));
                params.put("level", 2);


                JSONObject data = new JSONObject();
                data.put("category", 4);
                data.put("type", 400);
                data.put("id_raw_value", String.valueOf(env.getFirstInstallTime()));
                data.put("api_ratio", 1);
                data.put("timestamp", c);

                // Empty sections are left out instead of being sent as {}. tag always holds at
                // least the patch version, pid and internalNo, so it is never left out.
                if (tag != null && tag.length() > 0) {
                    data.put("tags", tag);
                }

                if (lValues != null && lValues.length() > 0) {
                    data.put("lvalues", lValues);
                }

                if (extra != null && extra.length() > 0) {
                    data.put("extras", extra);
                }

                JSONArray array = new JSONArray();
                array.put(data);

                params.put("datas", array);
            } catch (Exception ex) {
                EfixLogger.errorWithThrowable(TAG, "generateParams exception", ex);
            }

            return params.toString();
        }


        /**
         * The counter goes up before the check, so attempts 1 to 20 are sent and the 21st and
         * later return at once.
         */
        private void postJson(String json) {
            // 限制请求数量
            ++reportCount;
            if (reportCount > 20) {
                EfixLogger.info(TAG, "net req limit!");
                return;
            }

            HttpURLConnection connection = null;
            OutputStream os = null;

            try {
                URL serverUrl = new URL("https://apm.example/api/pmm/defined");
                connection = (HttpURLConnection) serverUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.connect();
                os = connection.getOutputStream();
                os.write(json.getBytes());
                // Reading the response code waits for the reply under the 5 s timeouts. A code
                // other than 200 is only logged, and the event is not retried.
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    EfixLogger.error(TAG, "request network error! code: " + responseCode);
                }
                connection.disconnect();
                if (responseCode == 200) {
                    EfixLogger.info(TAG, "request suc.");
                }
            } catch (Throwable ex) {
                EfixLogger.errorWithThrowable(TAG, "request exception", ex);
            } finally {
                // On the success path the connection was already disconnected above. Exceptions
                // from flush or close are ignored, so they cannot hide the logged result.
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (Exception ignore) {
                        // ignore
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }


        @Override
        public void run() {
            sendJson(name, tags, longValues);
        }
    }
}
