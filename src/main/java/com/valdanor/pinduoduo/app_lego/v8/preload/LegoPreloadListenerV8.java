/*
 * Turns router bundles and prop objects into page preloads. Each entry point builds a
 * PreloadHolder through PreloadHolderFactory, starts it and, for the bundle and URL variants and
 * for successful SSR starts, stores it in the LegoV8LoadManager memory cache under an id. That id
 * is the current elapsedRealtime in milliseconds, written to the bundle as "lego_preload_key". A
 * track token is also kept in the bundle, so later calls on the same bundle reuse it. preload and
 * preloadForSubject build the props JSON from the bundle's ForwardProps and then hand off to
 * handleSSR.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melvetor.android.common.entity.ForwardProps;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.app_lego.LegoAbExperiment;
import com.valdanor.pinduoduo.app_lego.utils.UrlUtils2;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.lego.debug.ILegoDebugService;
import com.valdanor.pinduoduo.lego.impl.LegoContextHelper;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.log.LoadProcessLog;
import com.valdanor.router.ModuleService;
import com.valdanor.router.Router;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public class LegoPreloadListenerV8 implements ModuleService {
    private static final String TAG = "LegoPreloadListenerV8";

    static {
        // Runs when this class is initialized, so LegoContextHelper is loaded before any method
        // here runs.
        LegoContextHelper.ensureLoaded();
    }

    /**
     * Removes the dashes from a random UUID, which leaves 32 hex characters, and keeps the first
     * 10. The fallback formats a random int as ten zero-padded digits, so 42 becomes "0000000042".
     */
    public static String generateSomeToken() {
        String id = UUID.randomUUID().toString();
        if (!TextUtils.isEmpty(id)) {
            id = id.replace("-", "");
            return NullSafeOps.safeStringLength(id) > 10 ? SafeOperations.safeSubstringRange(id, 0, 10) : id;
        }
        return SafeCalls.formatLocaleSafely(Locale.US, "%010d", new Random().nextInt(Integer.MAX_VALUE));
    }

    public static String getTrackToken(Bundle bundle, String trackToken) {
        if (bundle == null) {
            return "abnormal-path";
        } else if (!TextUtils.isEmpty(bundle.getString("lego_track_token"))) {
            return bundle.getString("lego_track_token");
        } else {
            trackToken = trackToken + "#" + generateSomeToken() + "-preload";
            bundle.putString("lego_track_token", trackToken);
            return trackToken;
        }
    }

    public static String handleLegoUrl(Bundle out, String url, String verifyBundleId) {
        // Ids are millisecond counts, so two calls made within the same millisecond get the same
        // id.
        String preloadId = "" + SystemClock.elapsedRealtime();
        PreloadHolder holder = PreloadHolderFactory.newBundleHolder(url, verifyBundleId, getTrackToken(out, url));
        // The holder is cached and the id is written to the bundle before loading starts, whether
        // or not startLoad succeeds.
        LegoV8LoadManager.getInstance().putMemoryCache(preloadId, holder);
        out.putString("lego_preload_key", preloadId);

        holder.startLoad(null);
        return preloadId;
    }

    public static String handleLegoUrlWithData(Bundle out, String url, JSONObject vars, String templateUrl, String templateData) {
        String preloadId = "" + SystemClock.elapsedRealtime();
        // The track token is derived from templateUrl, not url. vars reach the holder only through
        // startLoad.
        PreloadHolder holder = PreloadHolderFactory.newUrlWithDataHolder(url, templateUrl, templateData, getTrackToken(out, templateUrl), false);
        LegoV8LoadManager.getInstance().putMemoryCache(preloadId, holder);
        out.putString("lego_preload_key", preloadId);

        holder.startLoad(vars);
        return preloadId;
    }

    /**
     * The SSR API is resolved from the original url before any live-load override, and it is not
     * recomputed afterwards. The track token is written into the bundle even when the load does
     * not start. The holder is cached and "lego_preload_key" is written only when startLoad
     * returns true; otherwise the result is null.
     */
    public static String handleSSR(Bundle out, JSONObject props) {
        LoadProcessLog.logLoadProcess("start handleSSR");
        String url = props.optString("url");
        String ssrApi = LegoV8LoadManager.resolveSsrApi(url, props.optString("lego_ssr_api"));
        try {
            //查询是否有LiveLoad 数据
            if (AppInfo.isDebugEnabled() && Router.hasRoute("LegoDebugService")) {
                ILegoDebugService service = Router.build("LegoDebugService").getModuleService(ILegoDebugService.class);
                if (service.isLiveloadOn()) {
                    JSONObject liveLoadInfo = service.getLiveloadInfo(ssrApi);
                    if (null != liveLoadInfo) {
                        url = UrlUtils2.mergeQuery(url, liveLoadInfo.optString("url"));
                        props.put("lego_ssr_local", liveLoadInfo.optString("lego_ssr_local"));
                        JSONObject subData = liveLoadInfo.optJSONObject("lego_index_data");
                        if (null != subData) {
                            props.put("lego_index_data", subData);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String trackToken = getTrackToken(out, ssrApi);
        String preloadId = "" + SystemClock.elapsedRealtime();

        PreloadHolder holder = PreloadHolderFactory.newUrlHolder(ssrApi, url, preloadId, trackToken);
        if (holder.startLoad(props)) {
            LegoV8LoadManager.getInstance().putMemoryCache(preloadId, holder);
            out.putString("lego_preload_key", preloadId);
            LoadProcessLog.logLoadProcess("end handleSSR");
            return preloadId;
        }
        LoadProcessLog.logLoadProcess("end handleSSR");
        return null;
    }

    /**
     * 专题页使用，组装参数调用预加载
     */
    public static void invokeSSRPreload(Bundle bundle, JSONObject customProps) {
        if (bundle == null) {
            return;
        }
        // The earlier state of "route_preload_id" is captured before the preload runs. Afterwards
        // the value is put back if the key existed, even a null value, and the key is removed if
        // it did not.
        String preloadId = bundle.getString("route_preload_id");
        boolean hasPreloadId = bundle.containsKey("route_preload_id");
        // Timing marks: _lego_router and _lego_preload_end use elapsedRealtime, and
        // _lego_router_start uses the local wall-clock helper.
        bundle.putLong("_lego_router", SystemClock.elapsedRealtime());
        bundle.putLong("_lego_router_start", TimeStamp.getRealLocalTimeV2());

        new LegoPreloadListenerV8().preloadForSubject(bundle, customProps);

        if (hasPreloadId) {
            bundle.putString("route_preload_id", preloadId);
        } else {
            bundle.remove("route_preload_id");
        }
        bundle.putLong("_lego_preload_end", SystemClock.elapsedRealtime());
    }

    /**
     * ModuleService hooks: enable follows the LEGO_PRELOAD_LISTENER experiment, and radical
     * follows the radical interceptor experiment.
     */
    public boolean enable() {
        return LegoAbExperiment.LEGO_PRELOAD_LISTENER.isEnabled();
    }

    public boolean radical() {
        return LegoAbExperiment.LEGO_V8_PRELOAD_INTERCEPTOR_RADICAL.isEnabled();
    }

    public String owner() {
        return "pdd_lego_v8_container";
    }

    public void preload(Bundle bundle) {
        LoadProcessLog.logLoadProcess("start preload");
        if (bundle != null && bundle.containsKey("props")) {
            bundle.putLong("_lego_router", SystemClock.elapsedRealtime());
            bundle.putLong("_lego_router_start", TimeStamp.getRealLocalTimeV2());
            ForwardProps forwardProps = (ForwardProps) bundle.getSerializable("props");
            // handleSSR writes this key after a successful start, so a second preload on the same
            // bundle is skipped here.
            if (bundle.containsKey("lego_preload_key")) {
                LegoLog.info("legoV8.preload", "preload is processing, skip! " + (forwardProps != null ? forwardProps.getUrl() : "props is null"));
                return;
            }

            // If "props" maps to null there is no props JSON, so nothing is preloaded.
            String json = forwardProps != null ? forwardProps.getProps() : null;
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject props = new JSONObject(json);
                    if (!props.has("url")) {
                        // forwardProps cannot be null here, because a non-empty json comes from
                        // it. The ForwardProps url is used only when props lacks "url".
                        if (!TextUtils.isEmpty(forwardProps.getUrl())) {
                            props.put("url", forwardProps.getUrl());
                        }
                    }

                    String indexData = bundle.getString("lego_index_data");
                    // putOpt ignores a null value, so when the bundle has no index data, any
                    // lego_index_data already in props stays. Invalid JSON throws and skips the
                    // preload.
                    props.putOpt("lego_index_data", TextUtils.isEmpty(indexData) ? null : new JSONObject(indexData));

                    // SSR runs unless props has no lego_ssr_api but does have a lego_url. For
                    // example, {"lego_url":"x"} is skipped, while {} or
                    // {"lego_ssr_api":"/a","lego_url":"x"} proceed.
                    if (!TextUtils.isEmpty(props.optString("lego_ssr_api")) || TextUtils.isEmpty(props.optString("lego_url"))) {
                        handleSSR(bundle, props);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        LoadProcessLog.logLoadProcess("end preload");
    }

    /**
     * Unlike preload, this has no "lego_preload_key" check and no lego_url condition, and an empty
     * props string starts from an empty object.
     */
    public void preloadForSubject(Bundle bundle, JSONObject customProps) {
        if (bundle != null && bundle.getSerializable("props") != null) {
            ForwardProps forwardProps = (ForwardProps) bundle.getSerializable("props");
            String json = forwardProps.getProps();
            try {
                JSONObject props = TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);

                if (customProps != null) {
                    Iterator<String> keysIterator = customProps.keys();
                    while (keysIterator.hasNext()) {
                        String k = keysIterator.next();
                        // Custom values are stored as strings and override same-named props. For
                        // example, {"page":2} becomes "page":"2", and nested objects become their
                        // JSON text.
                        String v = customProps.optString(k);
                        props.putOpt(k, v);
                    }
                }

                if (!props.has("url")) {
                    if (!TextUtils.isEmpty(forwardProps.getUrl())) {
                        props.put("url", forwardProps.getUrl());
                    }
                }

                String indexData = bundle.getString("lego_index_data");
                props.putOpt("lego_index_data", TextUtils.isEmpty(indexData) ? null : new JSONObject(indexData));

                handleSSR(bundle, props);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
