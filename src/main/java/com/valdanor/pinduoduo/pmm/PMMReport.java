/*
 * Turns monitoring reports (API, custom, resource and error) into protobuf CacheEntry records,
 * samples them and passes each one to a native collector. It also rebuilds stored entries into
 * gzipped upload batches. Each on*Report callback goes through report and reportAsync, which posts
 * doReport to the shared BC handler. doReport filters, samples and runs interceptors, then fills
 * the entry's headers, labels, items and values, builds a relative path with query parameters, and
 * hands everything to sendToCmt. makeReportData is the upload side: it parses buffers back into
 * entries, drops some according to configuration, and wraps the rest in a CacheGroup from
 * createDataBuilder, which reads back the app, biz_side and p parameters that doReport wrote into
 * the path. Host data comes from a PmmReporter callback, with an all-empty fallback, and
 * commonTags is shared by every batch.
 */
package com.valdanor.pinduoduo.pmm;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.util.NetworkUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.core.track.api.report.ReportListener;
import com.valdanor.core.track.api.report.model.ApiReport;
import com.valdanor.core.track.api.report.model.BaseReportParams;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.core.track.api.report.model.ResourceReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.StringUtil;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.basekit.util.GzipUtils;
import com.valdanor.pinduoduo.basiccomponent.cache.CacheProto;
import com.valdanor.pinduoduo.pmm.config.PddReportConfiguration;
import com.valdanor.pinduoduo.pmm.cmt.PddReportManager;
import com.valdanor.pinduoduo.pmm.cmt.SoLoader;
import com.valdanor.pinduoduo.pmm.interceptor.IPMMInterceptor;
import com.valdanor.pinduoduo.pmm.interceptor.PMMInterceptorType;
import com.valdanor.pinduoduo.pmm.request.ReportRequestManager;
import com.valdanor.pinduoduo.pmm.sampling.PMMSamplingManager;
import com.valdanor.pinduoduo.pmm.utils.DeviceInfo;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.report.cmt.CmtReporter;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance that both receives ReportListener events and builds upload batches; its
 * two maps are concurrent because the instance is used from the BC handler and from direct public
 * calls.
 */
public class PMMReport implements ReportListener {

    private static final String TAG = "PddReport.PMMReport";
    /**
     * Cached copy of SingletonHolder.INSTANCE; getInstance fills it on first use.
     */
    private static PMMReport instance;

    /**
     * Device-level tags copied into the extras of every batch by createDataBuilder. initCommonTags
     * fills the static part once and overwrites uid/pid/did on each call. A ConcurrentHashMap
     * throws on null values, which is why the callback fill below is guarded.
     */
    private final Map<String, String> commonTags = new ConcurrentHashMap<>();
    /**
     * At most one interceptor per type: registering a type again replaces the earlier interceptor.
     * Only runInterceptors reads this map.
     */
    private final Map<PMMInterceptorType, IPMMInterceptor> interceptors = new ConcurrentHashMap<>();

    private PMMReport() {
    }

    public static PMMReport getInstance() {
        if (instance == null) {
            instance = SingletonHolder.INSTANCE;
        }
        return instance;
    }

    /**
     * Returns null for retry-enabled params, custom tags for CUSTOM_REPORT, API tags for types in
     * group 5, and null otherwise. doReport passes the result through filterTags as labels. Each
     * call generates a new logId, so calling it twice for the same params gives different labels.
     */
    public Map<String, String> getExtraTags(BaseReportParams data) {
        Map<String, String> tags = null;
        if (data.isRetryEnabled()) {
            return null;
        }

        if (data.getReportType() == ReportType2.CUSTOM_REPORT) {
            tags = getCustomTags();
        } else if (data.getReportType().getGroup() == 5) {
            tags = getApiTags();
        }
        return tags;
    }

    public Map<String, String> getApiTags() {
        Map<String, String> extraApiTags = new HashMap<>();
        // logId is put before the callback runs, so a callback that writes its own logId replaces
        // the generated UUID.
        NullSafeOps.safeMapPut(extraApiTags, "logId", UUID.randomUUID().toString());
        getCallback().fillExtraTags(extraApiTags);
        return extraApiTags;
    }

    public Map<String, String> getCustomTags() {
        Map<String, String> extraCustomTags = new HashMap<>();
        NullSafeOps.safeMapPut(extraCustomTags, "logId", UUID.randomUUID().toString());
        getCallback().fillCurErrExtraReportTags(extraCustomTags);
        return extraCustomTags;
    }

    /**
     * Calls with a null type or null interceptor are ignored without logging.
     */
    public void registerInterceptor(PMMInterceptorType interceptorType, IPMMInterceptor interceptor) {
        if (interceptorType != null && interceptor != null) {
            NullSafeOps.safeMapPut(interceptors, interceptorType, interceptor);
            Logger.i(TAG, "registerPMMInterceptor, interceptorType:" + interceptorType);
        }
    }

    /**
     * Send GZIP data through the request manager.
     *
     * @param url     report url
     * @param gzipped gzip data
     */
    public void sendRequest(String url, byte[] gzipped, final String reportStrategy) {
        // reportStrategy is passed to the request manager unchanged; sendToCmt passes an entry's
        // cursor in this position.
        ReportRequestManager.getInstance().sendGzipData(url, gzipped, reportStrategy);
    }

    /**
     * Whether the app is in background or not.
     *
     * @return Boolean value
     */
    public boolean isBackground() {
        return getCallback().isForeground();
    }

    @Override
    public void onApiReport(ApiReport data) {
        // All four listener callbacks go through report, so the work always runs later on the BC
        // handler and never on the caller's thread.
        report(data);
    }

    @Override
    public void onCustomReport(CustomReport data) {
        report(data);
    }

    @Override
    public void onResourceReport(ResourceReport data) {
        report(data);
    }

    @Override
    public void onErrorReport(ErrorReport data) {
        report(data);
    }

    @Override
    public boolean onStringField(ReportType2 type, String id) {
        // Samples with the type code as the group and the id as the key, against 10000. Only the
        // hit flag is kept; the restore ratio in the pair's second slot is discarded.
        return UnboxGuard.unboxBoolean((Boolean) checkSampling(type.getCode(), id, 10000).first);
    }

    @Override
    public boolean onLongField(ReportType2 type, long id) {
        // The long id is turned into its decimal string, so the same number samples identically
        // whether it arrives as a long or a string.
        return onStringField(type, String.valueOf(id));
    }

    /**
     * Resolution order: a callback set through setCallback; otherwise one instance of
     * callbackClass created through its no-arg constructor and cached; otherwise dummyCallback. If
     * instantiation throws, the error is logged, callback stays null, and the next call tries
     * again.
     */
    public PmmReporter getCallback() {
        PmmReporter hookClass = callback;
        try {
            if (hookClass == null && callbackClass != null) {
                hookClass = callbackClass.newInstance();
                callback = hookClass;
            }
        } catch (Exception e) {
            Logger.e(TAG, "callback throw " + NullSafeOps.safeExceptionMessage(e));
        }

        if (null == hookClass) {
            hookClass = dummyCallback;
        }

        return hookClass;
    }

    public void setCallback(PmmReporter cb) {
        // Passing null makes getCallback fall back to callbackClass or to the dummy again.
        callback = cb;
    }

    public void report(BaseReportParams data) {
        // Reports sent through here are never marked as background, so doReport never adds
        // background_allow for them.
        reportAsync(data, false);
    }

    public void reportAsync(final BaseReportParams params, final boolean background) {
        // Params with no report type are dropped here without logging; doReport checks the type
        // again.
        if (params == null || params.getReportType() == null) {
            return;
        }

        // The task name carries "code#reportId" and appears in the handler's task label; the
        // actual work is doReport on the BC thread.
        HandlerBuilder.shareHandler(ThreadBiz.BC).post("PMMReport#report",
                params.getReportType().getCode() + "#" + params.getReportId(),
                new NoLogRunnable() {
                    @Override
                    public void run() {
                        doReport(params, background);
                    }
                });
    }

    public void reportError(int errorCode, String errorMsg) {
        // Errors reuse module 30093 and take the same async path as other reports, so they are
        // sampled and filtered like any report.
        onErrorReport(new ErrorReport.ErrorReportBuilder().withModule(30093).withErrorCode(errorCode).withErrorMsg(errorMsg).build());
    }

    /**
     * @param reportStrategy 替代字段，会覆盖tags中的reportStrategy
     * @return Pair.first : byte[] / String （PB/JSON）data
     * Pair.second : reportIdList of the request
     */
    public Pair<Object, String> makeReportData(String url, ByteBuffer[] byteBuffers, int appVersionCode, long requestId, final String reportStrategy) {
        // Returns null for missing input, unparseable input, an empty result or any failure, so
        // callers must check for null before sending.
        if (byteBuffers == null || byteBuffers.length == 0) {
            Logger.e(TAG, "makeReportData url:%s, byteBuffers empty", url);
            return null;
        }
        try {
            // Scene URLs are sent as a JSON array instead of a protobuf group; appVersionCode and
            // the drop rules are not applied on that path.
            if (url.contains("/api/pmm/scene")) {
                return makeJsonReportData(url, byteBuffers, requestId, reportStrategy);
            }
            byte[] retByteBuf;
            // The url's query string can set the group's summary, title and "p" extra; see
            // createDataBuilder.
            CacheProto.CacheGroup.Builder arrayBuilder = createDataBuilder(appVersionCode, url);
            if (reportStrategy != null) {
                // Added after the common extras, so this value replaces any common tag that has
                // the same key.
                arrayBuilder.putExtras("reportStrategy", reportStrategy);
            }

            List<String> idList = new ArrayList<>();
            Set<String> reportIdList = new HashSet<>();
            for (ByteBuffer buffer : byteBuffers) {
                CacheProto.CacheEntry eventData = null;
                try {
                    eventData = CacheProto.CacheEntry.parseFrom(buffer.array());
                    // The drop configuration is looked up by the entry's count (the type code
                    // written by doReport) and its cursor (the report id).
                    PddReportConfiguration.DataDropConfig dropConfig = PddReportConfiguration.getInstance().getDataDropConfig(eventData.getCount(), eventData.getCursor());
                    boolean shouldDrop = false;
                    if (null != dropConfig) {
                        // An entry is dropped if its first biz_svr_timestamp is at or before the
                        // expiry cutoff, or if appVersionCode lies inside the inclusive version
                        // range. For example, with a range of 100..200, version 150 drops every
                        // entry. getItemsOrThrow throws for an entry with no biz_svr_timestamp;
                        // that exception is not an InvalidProtocolBufferException, so it reaches
                        // the outer catch and the whole batch returns null with error 2002.
                        shouldDrop = eventData.getItemsOrThrow("biz_svr_timestamp").getValues(0) <= dropConfig.dropExpiredTimestamp
                                || (appVersionCode >= dropConfig.dropBeginVersion && appVersionCode <= dropConfig.dropEndVersion);
                    }

                    if (!shouldDrop) {
                        // idList is used only in the log line below; entries without a logId label
                        // show as "cursor##empty".
                        idList.add(eventData.getCursor() + "##" + eventData.getLabelsOrDefault("logId", "empty"));
                        // The set collapses repeated cursors, so the returned id list can be
                        // shorter than the number of entries added.
                        reportIdList.add(eventData.getCursor());
                        arrayBuilder.addItems(eventData);
                    } else {
                        Logger.i(TAG, "drop data, appVersion:%s, timestamp:%s", appVersionCode, eventData.getTimestamp());
                    }
                } catch (InvalidProtocolBufferException e) {
                    Logger.e(TAG, "makeReportData url:%s, e:%s", url, Log.getStackTraceString(e));
                    reportError(2001, e.toString());
                    // A buffer that fails to parse is reported as error 2001 and skipped; the
                    // remaining buffers are still processed.
                    continue;
                }
            }

            Logger.i(TAG, "makeReportData, url:%s, requestId:%d, reportStrategy:%s, byteBuffers.len:%d, groupIds:%s",
                    url, requestId, reportStrategy, byteBuffers.length, idList);

            // Reached when every buffer was dropped or failed to parse.
            if (arrayBuilder.getItemsCount() == 0) {
                Logger.e(TAG, "makeReportData url:%s, arrayBuilder.getDataCount() == 0");
                return null;
            }
            byte[] arrayData = arrayBuilder.build().toByteArray();
            retByteBuf = GzipUtils.compress(arrayData);
            Logger.v(TAG, "makeReportData url:%s, retByteBuf.len:%d, zip.len:%d",
                    url, arrayData == null ? 0 : arrayData.length, retByteBuf == null ? 0 : retByteBuf.length);
            // The second value is a HashSet string such as "[a, b]", and its order is not defined.
            return new Pair<Object, String>(retByteBuf, reportIdList.toString());
        } catch (Throwable e) {
            Logger.e(TAG, "makeReportData occur Throwable: %s", e.toString());
            reportError(2002, e.toString());
            return null;
        }
    }

    /**
     * Each buffer's bytes are decoded with the platform default charset. Buffers that are not
     * valid JSON objects are skipped. The id slot of the result is always null, and reportStrategy
     * is only logged.
     */
    public Pair<Object, String> makeJsonReportData(String url, ByteBuffer[] byteBuffers, long requestId, final String reportStrategy) {

        JSONArray dataList = new JSONArray();
        for (ByteBuffer buffer : byteBuffers) {
            try {
                JSONObject dataObj = new JSONObject(new String(buffer.array()));
                dataList.put(dataObj);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        Logger.i(TAG, "makeReportData, url:%s, requestId:%d, reportStrategy:%s, byteBuffers.len:%d, dataList:%s",
                url, requestId, reportStrategy, byteBuffers.length, dataList);

        if (dataList.length() == 0) {
            return null;
        }
        return new Pair<>(dataList.toString(), null);
    }

    public int getAppVersionCode() {
        // Parses the callback's getChannel string as an int. The result is the fallback kind in
        // createDataBuilder and the version passed to the groups built in sendToCmt.
        return NumberUtils2.toInt(getCallback().getChannel());
    }

    public String getAppName() {
        return getCallback().getAppName();
    }

    public String getBizSide() {
        // Returns the callback's getAppVersion; createDataBuilder uses it as the default group
        // title.
        return getCallback().getAppVersion();
    }

    public boolean isEnabled() {
        return getCallback().isDebug();
    }

    public String getPid() {
        // getPid, getUid and getDid map to the callback's device, user and session ids, and
        // initCommonTags stores them as pid, uid and did.
        return getCallback().getDeviceId();
    }

    public String getUid() {
        return getCallback().getUserId();
    }

    public String getDid() {
        return getCallback().getSessionId();
    }

    /**
     * Get data path prefix, provided by the callback.
     * An empty prefix leaves the report path unchanged.
     *
     * @return String value
     */
    public String getPathPrefix() {
        // doReport prepends this to the relative path when it is non-empty.
        return getCallback().getBuildId();
    }

    /**
     * Sub reporter provided by the callback, or the default one when none is provided.
     *
     * @return SoLoader instance.
     */
    public SoLoader getConfig() {
        // Uses SoLoader.DEFAULT when the callback returns null, which the dummy callback always
        // does.
        SoLoader config = getCallback().getSoLoader();
        if (config == null) {
            config = SoLoader.DEFAULT;
        }
        return config;
    }

    private void doReport(BaseReportParams params, boolean reportOnBg) {
        // The raw report id becomes the entry's cursor and appears in logs; sampling uses the
        // separate key built by buildIdRawValue.
        String idRawValue = params.getReportId();

        ReportType2 reportType = params.getReportType();
        if (reportType == null) {
            return;
        }

        if (reportType == ReportType2.API_REPORT) {
            // API reports whose URL contains /api/pmm are dropped here, before sampling.
            if (isPmmApi(idRawValue)) {
                Logger.i(TAG, "apiReport but url is filtered, url: " + idRawValue);
                return;
            }
        }

        // The group is stored as pageNumber and the type code as count; makeReportData later reads
        // count back to look up drop rules.
        int pageNumber = reportType.getGroup();
        int groupId = reportType.getCode();
        try {
            // For API reports buildIdRawValue can throw MalformedURLException; the catch below
            // turns that into error 1001.
            Pair<Boolean, Integer> resultSample = checkSampling(groupId, buildIdRawValue(params), params.getTimeoutMs());
            if (!(Boolean) resultSample.first) {
                Logger.v(TAG, "PMMReport sampling miss, idRawValue:%s, restore ratio:%d", idRawValue, resultSample.second);
                return;
            }
            Logger.v(TAG, "PMMReport hit sampling, idRawValue:%s, restore ratio:%d", idRawValue, resultSample.second);

            // Interceptors run before any field of params is read, so whatever they change on
            // params ends up in the entry.
            runInterceptors(params);

            CacheProto.CacheEntry.Builder eventData = CacheProto.CacheEntry.newBuilder()
                    .setPageNumber(pageNumber)
                    .setCount(groupId)
                    .setTimestamp(params.getCreateTime())
                    .setFlags((int) resultSample.second);
            if (!TextUtils.isEmpty(idRawValue)) {
                eventData.setCursor(idRawValue);
            }
            eventData.putHeaders("network", String.valueOf(NetworkUtils.getNetworkLevel()));
            // The retry count is stored under the pageSn header, and only when it is non-zero.
            if (params.getRetryCount() != 0) {
                eventData.putHeaders("pageSn", String.valueOf(params.getRetryCount()));
            }
            if (params.getSrcPageId() != null) {
                eventData.putHeaders("pagePath", params.getSrcPageId());
            }
            if (params.getPageId() != null) {
                eventData.putHeaders("pageDomain", params.getPageId());
            }
            if (reportType == ReportType2.CUSTOM_REPORT || reportType == ReportType2.CUSTOM_ERROR_REPORT) {
                // Only the two custom types get the isInnerUser and isAutoTest flags, each written
                // as "1" or "0".
                eventData.putHeaders("isInnerUser", getCallback().isAnalyticsEnabled() ? "1" : "0");
                eventData.putHeaders("isAutoTest", getCallback().isTestEnvironment() ? "1" : "0");
            }
            // Tag headers are written after the fixed headers, so a tag named pageSn, pagePath or
            // pageDomain replaces the value above; those keys are exempt from the custom_ prefix.
            // Extras are written after the extra tags, so a caller extra named logId replaces the
            // generated one.
            eventData.putAllHeaders(filterTags(params.getTags(), idRawValue, reportType == ReportType2.CUSTOM_REPORT));
            eventData.putAllLabels(filterTags(getExtraTags(params), idRawValue, false));
            eventData.putAllLabels(filterTags(params.getExtras(), idRawValue, false));
            eventData.putAllItems(buildCustomTimes(params.getLongFields()));
            eventData.putAllValues(buildCustomFloats(params.getFloatFields(), idRawValue));

            // app and biz_side are appended only when reportUrl and serverIp are both non-empty;
            // createDataBuilder later reads them back as the group's summary and title.
            String appName = params.getReportUrl();
            String bizSide = params.getServerIp();
            String relPath = params.getReportType().getPath();
            if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(bizSide)) {
                relPath = appendQueryParam(relPath, "app", appName);
                relPath = appendQueryParam(relPath, "biz_side", bizSide);
            }
            // background_allow needs all three: the caller asked for it, the configuration allows
            // this report id, and isBackground() returns true.
            if (reportOnBg && PddReportConfiguration.getInstance().isBackgroundAllowed(params.getReportId()) && isBackground()) {
                relPath = appendQueryParam(relPath, "background_allow", String.valueOf(true));
                Logger.i(TAG, "report onBackground, idRawValue:%s, path:%s", idRawValue, relPath);
            }
            // p=6 is added for retry-enabled API reports and for types in group 3;
            // createDataBuilder copies it into the group's "p" extra.
            if (params.isRetryEnabled() && (reportType == ReportType2.API_REPORT || reportType.getGroup() == 3)) {
                relPath = appendQueryParam(relPath, "p", "6");
            }
            String pathPrefix = getPathPrefix();
            sendToCmt(!TextUtils.isEmpty(pathPrefix) ? pathPrefix + relPath : relPath, eventData.build(), params.isGzipEnabled());
        } catch (Throwable e) {
            Logger.e(TAG, "PMMReport throwable:%s, idRawValue:%s", e.toString(), idRawValue);
            reportError(1001, e.toString() + ", id:" + idRawValue);
        }
    }

    /**
     * Uses "?" for the first parameter and "&" after that, and values are appended without
     * encoding. For example, "/r" with app=a gives "/r?app=a", then biz_side=b gives
     * "/r?app=a&biz_side=b".
     */
    private String appendQueryParam(String relPath, String key, String value) {
        String newRelPath = "";
        if (relPath.contains("?")) {
            newRelPath = relPath + "&" + key + "=" + value;
        } else {
            newRelPath = relPath + "?" + key + "=" + value;
        }
        return newRelPath;
    }

    private String buildIdRawValue(BaseReportParams params) throws MalformedURLException {
        String idRawValue;
        ReportType2 reportType = params.getReportType();
        switch (reportType) {
            case API_REPORT:
                idRawValue = NullSafeOps.safeMapGet(params.getTags(), "method") //
                        + ":" + new URL(params.getReportId()).getPath();
                break;
            case CUSTOM_ERROR_REPORT:
                idRawValue = params.getReportId() + '#'
                        + NullSafeOps.safeMapGet(params.getTags(), "errorCode");
                break;
            case API_ERROR_REPORT:
            case RESOURCE_ERROR_REPORT:
            case FRONT_LOG_REPORT:
                // These three types use their type code as the key, so all reports of one such
                // type share a single sampling decision per call pattern.
                idRawValue = String.valueOf(reportType.getCode());
                break;
            default:
                idRawValue = params.getReportId();
                break;
        }

        return idRawValue;
    }

    /**
     * Only custom and custom-error reports are intercepted, and each interceptor runs only if the
     * configuration whitelists its type. A throw from one interceptor skips the interceptors after
     * it, but the report continues.
     */
    private void runInterceptors(BaseReportParams params) {
        try {
            ReportType2 reportType = params.getReportType();
            if ((reportType == ReportType2.CUSTOM_REPORT || reportType == ReportType2.CUSTOM_ERROR_REPORT) && !EmptyCheckUtils.isEmpty(interceptors)) {
                for (Map.Entry<PMMInterceptorType, IPMMInterceptor> entry : interceptors.entrySet()) {
                    if (PddReportConfiguration.getInstance().isInterceptorWhiteListed(entry.getKey())) {
                        IPMMInterceptor interceptor = entry.getValue();
                        if (interceptor != null) {
                            interceptor.intercept(params);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "interceptPMMReport throw:" + NullSafeOps.safeThrowableMessage(e));
        }
    }

    private Pair<Boolean, Integer> checkSampling(int groupId, String idRawValue, int sampling) {
        // Passes the group id as a string and hands the manager's (hit, restore ratio) pair back
        // unchanged.
        return PMMSamplingManager.getInstance().isPMMInSampling(String.valueOf(groupId), idRawValue, sampling);
    }

    private CacheProto.CacheGroup.Builder createDataBuilder(int kind, String relPath) {
        long now = System.currentTimeMillis();
        // level always lies in [1000000000, 2147483646], and endTime is a CRC over "now-level",
        // e.g. now 5 and level 1000000007 gives the CRC of "5-1000000007".
        int level = generateRandomId(now);
        long correctId = computeCrc(now, level);

        // Refreshes uid/pid/did in commonTags before they are copied into this group.
        initCommonTags();

        CacheProto.CacheGroup.Builder arrayBuilder = CacheProto.CacheGroup.newBuilder();
        // A kind of 0 falls back to the callback-derived version code.
        kind = kind == 0 ? getAppVersionCode() : kind;
        String summary = getAppName();
        String title = getBizSide();
        String strategy = null;
        if (relPath.contains("?")) {
            // Reads app, biz_side and p from the query string, so "/r?app=a&biz_side=b&p=6" gives
            // summary a, title b and strategy 6; other keys are ignored.
            String[] params = NullSafeOps.safeStringSplit(SafeOperations.safeSubstring(relPath, relPath.indexOf("?") + 1), "&");
            for (String s : params) {
                String[] kv = NullSafeOps.safeStringSplit(s, "=");
                if (NullSafeOps.safeStringEquals("app", kv[0])) {
                    summary = kv[1];
                } else if (NullSafeOps.safeStringEquals("biz_side", kv[0])) {
                    title = kv[1];
                } else if (NullSafeOps.safeStringEquals("p", kv[0])) {
                    strategy = kv[1];
                }
            }
        }
        arrayBuilder
                .setKind(kind)
                .setStartTime(now)
                .setLevel(level)
                .setEndTime(correctId)
                .setSummary(summary)
                .setTitle(title);
        // The relPath argument appears only in filterTags error messages. The strategy is put
        // after the common tags, so it replaces the carrier value that initCommonTags stores under
        // "p".
        Map<String, String> gTags = filterTags(commonTags, relPath, false);
        arrayBuilder.putAllExtras(gTags);
        if (strategy != null) {
            arrayBuilder.putExtras("p", strategy);
        }
        return arrayBuilder;
    }

    private void sendToCmt(String url, CacheProto.CacheEntry eventData, boolean isGzip) {
        byte[] byteBuf = null;

        // pmmcallback是否正确处理
        if (getCallback() == dummyCallback) {
            Logger.w(TAG, "callback is dummy, return");
            return;
        }

        // 是否初始完成
        if (!PddReportManager.getInstance().ensureInitialized()) {
            Logger.w(TAG, "cmt so load failed, id:%s", eventData.getCursor());
            if (AbTest.instance().isFlowControl("ab_enable_downgrade_so_load_failed_5840", false)) {
                // 如果initialize失败，降级上报
                CacheProto.CacheGroup.Builder arrayBuilder = createDataBuilder(getAppVersionCode(), url);
                arrayBuilder.putExtras("reportStrategy", "soLoadFailed");
                arrayBuilder.addItems(eventData);
                sendRequest(url, GzipUtils.compress(arrayBuilder.build().toByteArray()), eventData.getCursor());
            }
            return;
        }

        // 序列化是否正确
        byteBuf = eventData.toByteArray();
        // An empty serialization is logged and the entry is dropped.
        if (byteBuf == null || byteBuf.length == 0) {
            Logger.e(TAG, "pb serialize failed, url:%s, id:%s", url, eventData.getCursor());
            return;
        }

        // 大小是否超出限制
        if (byteBuf.length > 32768) {
            CacheProto.CacheGroup.Builder arrayBuilder = createDataBuilder(getAppVersionCode(), url);
            arrayBuilder.putExtras("reportStrategy", "size_limit");
            arrayBuilder.addItems(eventData);
            sendRequest(url, GzipUtils.compress(arrayBuilder.build().toByteArray()), eventData.getCursor());
            Logger.w(TAG, "pb serialize is too large, url:%s, id:%s", url, eventData.getCursor());
            reportError(1002, "data too large, id:" + eventData.getCursor());

            if (AppBuildConfig.isBeta) {
                // The toast is posted to the main handler so it is shown from the UI thread, not
                // the BC thread.
                ThreadPool.getInstance().getMainHandler(ThreadBiz.BC).post("PMMReport#toast", new Runnable() {
                    @Override
                    public void run() {
                        String output = "PMM data.length > 32KB, id:" + eventData.getCursor();
                        Toast.makeText(NewBaseApplication.getContext(), output, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }

        // 发送
        if (isGzip) {
            try {
                CmtReporter.cmtByteDataCollectRapidly(url, byteBuf);
            } catch (UnsatisfiedLinkError e) {
                Logger.e(TAG, "try once more, cmtByteDataCollectRapidly, e:%s", Log.getStackTraceString(e));
                CmtReporter.cmtByteDataCollectRapidly(url, byteBuf);
            }

        } else {
            try {
                CmtReporter.cmtByteDataCollect(url, byteBuf);
            } catch (UnsatisfiedLinkError e) {
                Logger.e(TAG, "try once more, cmtByteDataCollect, e:%s", Log.getStackTraceString(e));
                CmtReporter.cmtByteDataCollect(url, byteBuf);
            }
        }
    }

    /**
     * Every entry gets biz_svr_timestamp, which makeReportData's drop check reads. A caller long
     * field with the same key is put later and replaces it.
     */
    private Map<String, CacheProto.LongList> buildCustomTimes(Map<String, List<Long>> longFields) {
        Map<String, CacheProto.LongList> items = new HashMap<>();
        // biz_svr_timestamp自动带上
        NullSafeOps.safeMapPut(items, "biz_svr_timestamp",
                CacheProto.LongList.newBuilder().addValues(TimeStamp.getRealLocalTimeV2()).build());

        if (EmptyCheckUtils.isEmpty(longFields)) {
            return items;
        }

        Iterator i = longFields.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            // Pairs with a null key or null list are skipped and logged at verbose level.
            if (entry.getKey() == null || entry.getValue() == null) {
                Logger.v(TAG, "removeNullValuePair, (" + entry.getKey() + "," + entry.getValue() + ")");
                continue;
            }
            NullSafeOps.safeMapPut(items, (String) entry.getKey(), CacheProto.LongList.newBuilder().addAllValues((List) entry.getValue()).build());
        }
        return items;
    }

    /**
     * Every NaN or infinite value raises its own error 3002, but the list is still sent unchanged.
     */
    private Map<String, CacheProto.FloatList> buildCustomFloats(Map<String, List<Float>> floatFields, String idRawValue) {
        Map<String, CacheProto.FloatList> values = new HashMap<>();
        if (EmptyCheckUtils.isEmpty(floatFields)) {
            return values;
        }

        Iterator i = floatFields.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            if (entry.getKey() == null || entry.getValue() == null) {
                Logger.v(TAG, "removeNullValuePair, (" + entry.getKey() + "," + entry.getValue() + ")");
                continue;
            }
            Iterator j = NullSafeOps.safeListIterator((List) entry.getValue());
            while (j.hasNext()) {
                Float value = (Float) j.next();
                float f = UnboxGuard.unboxFloat(value);
                if (Float.isNaN(f) || Float.isInfinite(f)) {
                    reportError(3002, "idRawValue:" + idRawValue + ", key:" + (String) entry.getKey()
                            + ", value:" + f);
                }
            }

            NullSafeOps.safeMapPut(values, (String) entry.getKey(),
                    CacheProto.FloatList.newBuilder().addAllValues((List) entry.getValue()).build());
        }
        return values;
    }

    /**
     * 过滤tags
     *
     * @param tags          tags Map
     * @param id            id raw value
     * @param needAddPrefix 是否添加前缀
     * @return 处理过的tags
     */
    private Map<String, String> filterTags(Map<String, String> tags, String id, boolean needAddPrefix) {
        // Always returns a new map, which is empty for empty input. Pairs with a null key or value
        // are skipped. Values longer than the configured maximum are cut to that length, each cut
        // raises error 3001, and beta builds show a toast.
        Map<String, String> values = new HashMap<>();
        if (EmptyCheckUtils.isEmpty(tags)) {
            return values;
        }

        Iterator i = tags.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            if (entry.getKey() == null || entry.getValue() == null) {
                Logger.v(TAG, "removeNullValuePair, (" + entry.getKey() + "," + entry.getValue() + ")");
                continue;
            }
            String value = (String) entry.getValue();

            // The maximum length is read again for each entry, so a configuration change applies
            // partway through a map.
            final int valueMaxSize = PddReportConfiguration.getInstance().getMaxValueLength();
            if (NullSafeOps.safeStringLength(value) > valueMaxSize) {
                value = SafeOperations.safeSubstringRange(value, 0, valueMaxSize);
                final String logMessage = "idRawValue:" + id + ", key:" + ((String) entry.getKey());
                reportError(3001, logMessage);
                if (AppBuildConfig.isBeta) {
                    ThreadPool.getInstance().getMainHandler(ThreadBiz.BC).post("PMMReport#toast", new Runnable() {
                        @Override
                        public void run() {
                            String output = "PMM value.length illegal, " + logMessage;
                            Toast.makeText(NewBaseApplication.getContext(), output, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            String key = (String) entry.getKey();
            // With the prefix enabled, "scene" becomes "custom_scene", while "custom_x", "ab_tag",
            // "used_ab_tag", "pageSn", "pagePath" and "pageDomain" keep their names.
            if (needAddPrefix && !key.startsWith("custom_") && !NullSafeOps.safeStringEquals(key, "ab_tag")
                && !NullSafeOps.safeStringEquals(key, "used_ab_tag") && !NullSafeOps.safeStringEquals(key, "pageSn")
                    && !NullSafeOps.safeStringEquals(key, "pagePath")
                    && !NullSafeOps.safeStringEquals(key, "pageDomain")) {
                key = "custom_" + key;
            }
            NullSafeOps.safeMapPut(values, key, value);
        }
        return values;
    }

    /**
     * 计算校验值
     *
     * @param timestamp 时间戳
     * @param value     随机数
     * @return CRC32 值
     */
    private long computeCrc(long timestamp, int value) {
        // Hashes the "timestamp-value" string encoded with the default charset; the result is an
        // unsigned 32-bit value in 0..4294967295.
        CRC32 crc32 = new CRC32();
        crc32.update((timestamp + "-" + value).getBytes());
        return crc32.getValue();
    }

    public void initCommonTags() {
        // The uid/pid/did puts below make the map non-empty after the first call, so the static
        // tags are filled only once, even if the callback fill fails partway.
        if (commonTags.isEmpty()) {
            NullSafeOps.safeMapPut(commonTags, "m", Build.MODEL);
            NullSafeOps.safeMapPut(commonTags, "d", DeviceInfo.getDeviceId());
            NullSafeOps.safeMapPut(commonTags, "osV", DeviceInfo.getOsVersion());
            NullSafeOps.safeMapPut(commonTags, "p", getCallback().getCarrier());
            NullSafeOps.safeMapPut(commonTags, "releaseOsVersion", Build.VERSION.RELEASE);
            NullSafeOps.safeMapPut(commonTags, "brand", Build.BRAND);
            try{
                getCallback().fillCommonTags(commonTags);
            }catch (NullPointerException e){
                Logger.i(TAG, "do not put null value into commonTags");
            }
        }

        // Refreshed on every call so a change of user, device or session id reaches the next
        // batch; null ids become non-null strings first.
        NullSafeOps.safeMapPut(commonTags, "uid", StringUtil.getNonNullString(getUid()));
        NullSafeOps.safeMapPut(commonTags, "pid", StringUtil.getNonNullString(getPid()));
        NullSafeOps.safeMapPut(commonTags, "did", StringUtil.getNonNullString(getDid()));
    }

    public int generateRandomId(long currentTime) {
        // The seed is currentTime cut to an int, so equal cut-down times give the same value.
        // abs(nextInt % MAX_VALUE) lies in 0..2147483646.
        int temp = Math.abs(new Random((int) currentTime).nextInt() % Integer.MAX_VALUE);

        // Lifts small values by one billion, so the result always has ten digits, e.g. 5 becomes
        // 1000000005.
        if (temp < 1000000000) {
            temp += 1000000000;
        }

        return temp;
    }

    public boolean isPmmApi(String url) {
        // Used by doReport to skip API reports for this module's own endpoints; null or empty URLs
        // return false.
        return !TextUtils.isEmpty(url) && url.contains("/api/pmm");
    }

    /**
     * Java class initialization creates INSTANCE once, on first access to the holder, and
     * publishes it safely to all threads.
     */
    private static class SingletonHolder {

        static final PMMReport INSTANCE = new PMMReport();
    }

    /**
     * Read by getCallback, which creates one instance of it when no callback has been set.
     */
    private static Class<? extends PmmReporter> callbackClass = null;
    /**
     * Fallback returning empty strings, false and a null SoLoader. sendToCmt refuses to send while
     * it is the active callback.
     */
    private static final PmmReporter dummyCallback = new PmmReporter() {
        @Override
        public SoLoader getSoLoader() {
            return null;
        }

        @Override
        public void fillCommonTags(Map<String, String> map) {
        }

        @Override
        public void fillExtraTags(Map<String, String> tags) {
        }

        @Override
        public void fillCurErrExtraReportTags(Map<String, String> tags) {
        }

        @Override
        public String getAppName() {
            return "";
        }

        @Override
        public String getAppVersion() {
            return "";
        }

        @Override
        public String getDeviceId() {
            return "";
        }

        @Override
        public String getUserId() {
            return "";
        }

        @Override
        public String getSessionId() {
            return "";
        }

        @Override
        public boolean isDebug() {
            return false;
        }

        @Override
        public boolean isForeground() {
            return false;
        }

        @Override
        public String getChannel() {
            return "";
        }

        @Override
        public String getCarrier() {
            return "";
        }

        @Override
        public String getBuildId() {
            return "";
        }

        @Override
        public boolean isAnalyticsEnabled() {
            return false;
        }

        @Override
        public boolean isTestEnvironment() {
            return false;
        }
    };

    /**
     * Set by setCallback or by getCallback's lazy instantiation; getCallback falls back to
     * dummyCallback while this is null.
     */
    private PmmReporter callback;
}
