/*
 * Service entry that turns an Intent's router URL into an SSR preload. The URL's query parameters
 * and the URL itself are copied into vars, and LegoPreloadListenerV8.handleSSR runs on a fresh
 * Bundle whose results are merged into the intent's extras. preloadLDS starts an LDS holder
 * directly, without caching it or returning an id.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.app_lego.LegoAbExperiment;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.service.ILegoPreloadService;

import java.util.Set;

import org.json.JSONObject;

public class LegoPreloadServiceImpl implements ILegoPreloadService {
    private static final String TAG = "LegoPreloadService";

    @Override
    public void preload(Intent intent, JSONObject vars) {
        // The experiment gate is checked before the null check, so a null intent with the flag off
        // is logged as "empty".
        if (!LegoAbExperiment.LEGO_PRELOAD_SERVICE.isEnabled()) {
            LegoLog.error(TAG, "preload ab off: " + (intent == null ? "empty" : intent.getStringExtra("url")));
            return;
        }
        if (intent == null) {
            LegoLog.error(TAG, "preload failed, intent is null");
            return;
        }
        if (vars == null) {
            vars = new JSONObject();
        }

        String routerUrl = intent.getStringExtra("url");
        if (TextUtils.isEmpty(routerUrl)) {
            LegoLog.error(TAG, "preload failed, routerUrl is null, " + intent.toString());
            return;
        }

        try {
            Uri uri = Uri.parse(routerUrl);
            Set<String> queryParams = uri.getQueryParameterNames();
            // Query parameters overwrite same-named keys passed in vars. For example,
            // "?lego_ssr_api=/api/x&a=1" sets vars.lego_ssr_api to "/api/x" and vars.a to "1", and
            // "url" is then set to the full router URL.
            for (String name : queryParams) {
                vars.put(name, uri.getQueryParameter(name));
            }
            vars.put("url", routerUrl);
            // "lego_ssr_api" may be absent here; the log then prints an empty value.
            LegoLog.info(TAG, "preload: " + vars.optString("lego_ssr_api") + ", url " + routerUrl);
            Bundle bundle = new Bundle();
            String preloadId = LegoPreloadListenerV8.handleSSR(bundle, vars);
            // Copies the track token, and lego_preload_key when the preload started, into the
            // intent's extras.
            intent.putExtras(bundle);
            LegoLog.info(TAG, "preload id: " + preloadId);
        } catch (Exception e) {
            LegoLog.error(TAG, "preload failed", e);
        }
    }

    @Override
    public void preloadLDS(String ldsUrl) {
        String preloadId = "" + SystemClock.elapsedRealtime();
        // The factory result is cast to LdsHolder, and any other holder type throws
        // ClassCastException to the caller. The same "preloadLDS-<ms>" string is used for both the
        // id and the token.
        LdsHolder holder = (LdsHolder) PreloadHolderFactory.newUrlHolder(ldsUrl, "", "preloadLDS-" + preloadId, "preloadLDS-" + preloadId);
        holder.setCallback(true, null);
        holder.startLoad(new JSONObject());
    }
}
