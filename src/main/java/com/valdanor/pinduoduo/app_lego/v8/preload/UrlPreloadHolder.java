/*
 * Downloads the bundle at legoUrl, parses it into a task, and hands that task to the state machine
 * with rebuildFromCache as the session factory. On both success and failure, markReady records the
 * token and binds the view.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import android.text.TextUtils;

import org.json.JSONObject;

public class UrlPreloadHolder extends BasePreloadHolder {
    protected final String legoUrl;

    UrlPreloadHolder(String legoUrlValue, String lego, String page) {
        super(lego, page);
        legoUrl = legoUrlValue;
    }

    private void onBundleReady(JSONObject data, Object result) {
        LegoPreloadTask cache = (LegoPreloadTask) result;
        markReady(cache.pageId);
        // The server JSON becomes the template data that renderView later receives.
        stateMachine.onEvent(LoadStateMachine.LoadEvent.BUNDLE_READY_EVENT, new LoadStateMachine.LoadRequest(cache, data, this::rebuildFromCache));
    }

    private Object onResourceLoaded(Object data) {
        notifyPageHidden();
        return resultFromData((LoadedResource) data);
    }

    private void onBundleFailed(Object data) {
        // An empty token still marks the request ready, so the view is bound even after a failure.
        markReady("");
        // With an empty legoUrl the failure is not sent to the state machine.
        if (!TextUtils.isEmpty(legoUrl)) {
            stateMachine.onEvent(LoadStateMachine.LoadEvent.BUNDLE_FAIL, true);
        }
    }

    protected void markReady(String api) {
        request.isSsr = true;
        request.token = api;
        notifyViewReset();
    }

    @Override
    public boolean startLoad(JSONObject server) {
        downloadBundle(legoUrl, false)
                .map(data -> this.onResourceLoaded(data))
                .handle(data -> this.onBundleReady(server, data), data -> this.onBundleFailed(data));
        return true;
    }

    @Override
    protected void reportError(String s) {
        String msg = TextUtils.isEmpty(s) ? "unknown reason" : s;
        msg += " legoUrl=" + legoUrl;
        logger.e("LegoV8UrlHolder", msg);
        getReporter().showToast(null, getContext(), 101003, msg);
    }

}
