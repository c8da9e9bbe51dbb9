/*
 * Builds its task at once from templateUrl, either by parsing it as bundle text or by wrapping it
 * unchanged, and sends the task to the state machine before any download starts. When legoUrl is
 * non-empty, the parent download runs as well.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import android.text.TextUtils;

import com.valdanor.pinduoduo.lego.log.LegoLog;

import org.json.JSONObject;

public class UrlWithDataPreloadHolder extends UrlPreloadHolder {

    private final String templateUrl;
    private final boolean isBundleString;

    UrlWithDataPreloadHolder(String templateUrl, String legoUrlValue, String page, String url, boolean s) {
        super(legoUrlValue, page, url);
        this.templateUrl = templateUrl;
        this.isBundleString = s;
    }

    @Override
    public boolean startLoad(JSONObject server) {
        LegoLog.info("LegoV8UrlWithDataHolder", "startProcess isBundleString=%s", isBundleString);
        LegoPreloadTask cache;
        if (isBundleString) {
            cache = LegoV8LoadManager.parseBundle(templateUrl, legoUrl, 7, 0, null, false, false, false, this.logger);
        } else {
            cache = new LegoPreloadTask(templateUrl, "", "", "", "", "", "", legoUrl, 7, 0, "", false, "", null, null, forbidCompackage, false, false, logger);
        }
        // If this task yields a session, the download's later BUNDLE_READY_EVENT finds VM_READY or
        // DOM_READY, which have no case for it; so the downloaded task is used only when this
        // first build fails.
        stateMachine.onEvent(LoadStateMachine.LoadEvent.BUNDLE_READY_EVENT, new LoadStateMachine.LoadRequest(cache, server, this::rebuildFromCache));
        if (!TextUtils.isEmpty(legoUrl)) {
            super.startLoad(server);
        }
        return true;
    }
}
