/*
 * Sends component fetch and query requests as JSON POSTs through QuickCall and reports each
 * outcome through VitaClient.Callback with one of the interface's result codes. Both methods log
 * the request and build a URL from the delegate's base URL plus a path. They fill the same core
 * body fields, with query also adding indices, then enqueue the call with the delegate's common
 * params as headers. Each early return reports its error code before any request is sent.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import android.app.PddActivityThread;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.http.VitaHttpJsonBody;
import com.valdanor.pinduoduo.arch.vita.http.VitaJsonBodyUtils;
import com.valdanor.pinduoduo.basekit.util.CollectionUtils;
import com.valdanor.pinduoduo.vita.patch.diff.PatchDiffTypes;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public class DefaultVitaClient implements VitaClient {

    private static final String TAG = "Vita.VitaClient";

    /**
     * Display density is truncated to an int and stringified once; for example, a density of 2.75
     * is cast to 2 and sent as "2" in every request body.
     */
    private final String density;

    /**
     * Density is read only here, so a later change in display metrics is not reflected in requests
     * made by this instance.
     */
    public DefaultVitaClient() {
        density = String.valueOf((int) PddActivityThread.currentApplication().getApplicationContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void fetch(final FetchReq req, final Callback<FetchResp> callback) {
        ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
        // The request's safe hash is logged so the response log in onResponse can be matched to
        // this request.
        Logger.log(TAG, "fetch, req hash: %s, req: %s, env: %s", SafeCalls.safeHashCode(req), req, env.value());
        // Fetch rejects a null or empty component list before any network work; query has no such
        // check.
        if (CollectionUtils.isEmpty(req.getComponents())) {
            callback.onCallback(ERROR_ILLEGAL_REQUEST, null);
            return;
        }
        // The fetch path comes from the delegate, while query uses a fixed path.
        HttpUrl url = getUrl(VitaContext.getDelegate().getQueryPath());
        if (url == null) {
            callback.onCallback(ERROR_REQUEST_URL, null);
            return;
        }
        // Anything that is not a VitaHttpJsonBody.JsonBodyBuilder goes to the else branch and is
        // cast to ResourceSupplier.JsonBodyBuilder.
        Object jsonBodyBuilder = VitaJsonBodyUtils.generateJsonBodyBuilder();
        RequestBody body;
        // Both branches put the same keys in the same order, so a field added to one branch must
        // also be added to the other to keep the body identical.
        if (jsonBodyBuilder instanceof VitaHttpJsonBody.JsonBodyBuilder) {
            VitaHttpJsonBody.JsonBodyBuilder builder = ((VitaHttpJsonBody.JsonBodyBuilder) jsonBodyBuilder)
                    .put("components", req.getComponents())
                    .put("virtual_versions", req.getVirtualVersions())
                    .put("support_formats", VitaContext.getPatchInstaller().getFlags())
                    .put("density", density)
                    .put("env", isTesting() ? "test" : "prod")
                    .put("support_security_level", VitaContext.getCipher().getCipherLevel())
                    .put("security_version", VitaContext.getCipher().getCipherVersion());
            // accept_diff_types is sent only when the support_zip_diff_switch flow control is on,
            // and it defaults to off.
            if (VitaContext.getConfigCenter().isFlowControl("support_zip_diff_switch", false)) {
                builder.put("accept_diff_types", PatchDiffTypes.supportedTypes());
            }
            body = builder.build();
        } else {
            ResourceSupplier.JsonBodyBuilder builder = ((ResourceSupplier.JsonBodyBuilder) jsonBodyBuilder)
                    .put("components", req.getComponents())
                    .put("virtual_versions", req.getVirtualVersions())
                    .put("support_formats", VitaContext.getPatchInstaller().getFlags())
                    .put("density", density)
                    .put("env", isTesting() ? "test" : "prod")
                    .put("support_security_level", VitaContext.getCipher().getCipherLevel())
                    .put("security_version", VitaContext.getCipher().getCipherVersion());
            if (VitaContext.getConfigCenter().isFlowControl("support_zip_diff_switch", false)) {
                builder.put("accept_diff_types", PatchDiffTypes.supportedTypes());
            }
            body = builder.build();
        }
        // callbackOnMain(false) asks QuickCall not to deliver on the main thread, so the caller's
        // callback must not assume the UI thread.
        QuickCall.ofBusiness(url.toString())
                .headers(VitaContext.getDelegate().getCommonParams())
                .callbackOnMain(false)
                .post(body)
                .build()
                .enqueue(new QuickCall.Callback<FetchResp>() {
                    @Override
                    public void onFailure(IOException e) {
                        // The IOException itself is dropped, and the caller sees only
                        // ERROR_REQUEST_FAILURE.
                        callback.onCallback(ERROR_REQUEST_FAILURE, null);
                    }

                    @Override
                    public void onResponse(Response<FetchResp> response) {
                        // A missing response or a non-successful status is reported with the same
                        // code as a transport failure.
                        if (response == null || !response.isSuccessful()) {
                            callback.onCallback(ERROR_REQUEST_FAILURE, null);
                            return;
                        }
                        FetchResp resp = response.body();
                        Logger.log(TAG, "fetch, req hash: %s, resp: %s", SafeCalls.safeHashCode(req), resp);
                        // A successful status with a null body is reported as
                        // ERROR_RESPONSE_ILLEGAL instead of SUCCESS.
                        if (resp == null) {
                            callback.onCallback(ERROR_RESPONSE_ILLEGAL, null);
                        } else {
                            callback.onCallback(SUCCESS, resp);
                        }
                    }
                });
    }

    @Override
    public void query(final QueryReq req, final Callback<QueryResp> callback) {
        ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
        Logger.log(TAG, "query, req hash: %s, req: %s, env: %s", SafeCalls.safeHashCode(req), req, env.value());
        // The path is fixed, and with no empty-components check, an empty list is still sent to
        // the server.
        HttpUrl url = getUrl("/api/app/v1/component/query");
        if (url == null) {
            callback.onCallback(ERROR_REQUEST_URL, null);
            return;
        }
        Object jsonBodyBuilder = VitaJsonBodyUtils.generateJsonBodyBuilder();
        RequestBody body;
        if (jsonBodyBuilder instanceof VitaHttpJsonBody.JsonBodyBuilder) {
            VitaHttpJsonBody.JsonBodyBuilder builder = ((VitaHttpJsonBody.JsonBodyBuilder) jsonBodyBuilder)
                    .put("components", req.getComponents())
                    .put("virtual_versions", req.getVirtualVersions())
                    .put("indices", CollectionUtils.isEmpty(req.getIndices()) ? null : req.getIndices())
                    .put("support_formats", VitaContext.getPatchInstaller().getFlags())
                    .put("density", density)
                    .put("env", isTesting() ? "test" : "prod")
                    .put("support_security_level", VitaContext.getCipher().getCipherLevel())
                    .put("security_version", VitaContext.getCipher().getCipherVersion());
            if (VitaContext.getConfigCenter().isFlowControl("support_zip_diff_switch", false)) {
                builder.put("accept_diff_types", PatchDiffTypes.supportedTypes());
            }
            body = builder.build();
        } else {
            ResourceSupplier.JsonBodyBuilder builder = ((ResourceSupplier.JsonBodyBuilder) jsonBodyBuilder)
                    .put("components", req.getComponents())
                    .put("virtual_versions", req.getVirtualVersions())
                    .put("indices", CollectionUtils.isEmpty(req.getIndices()) ? null : req.getIndices())
                    .put("support_formats", VitaContext.getPatchInstaller().getFlags())
                    .put("density", density)
                    .put("env", isTesting() ? "test" : "prod")
                    .put("support_security_level", VitaContext.getCipher().getCipherLevel())
                    .put("security_version", VitaContext.getCipher().getCipherVersion());
            if (VitaContext.getConfigCenter().isFlowControl("support_zip_diff_switch", false)) {
                builder.put("accept_diff_types", PatchDiffTypes.supportedTypes());
            }
            body = builder.build();
        }
        QuickCall.ofBusiness(url.toString())
                .headers(VitaContext.getDelegate().getCommonParams())
                .callbackOnMain(false)
                .post(body)
                .build()
                .enqueue(new QuickCall.Callback<QueryResp>() {
                    @Override
                    public void onFailure(IOException e) {
                        callback.onCallback(ERROR_REQUEST_FAILURE, null);
                    }

                    @Override
                    public void onResponse(Response<QueryResp> response) {
                        if (response == null || !response.isSuccessful()) {
                            callback.onCallback(ERROR_REQUEST_FAILURE, null);
                            return;
                        }
                        QueryResp resp = response.body();
                        Logger.log(TAG, "query req hash: %s, resp: %s", SafeCalls.safeHashCode(req), resp);
                        if (resp == null) {
                            callback.onCallback(ERROR_RESPONSE_ILLEGAL, null);
                        } else {
                            callback.onCallback(SUCCESS, resp);
                        }
                    }
                });

    }

    /**
     * Base URL and path are joined as plain strings with no separator added, so the path needs its
     * own leading slash. HttpUrl.parse yields null for an unparseable result, which callers report
     * as ERROR_REQUEST_URL.
     */
    private HttpUrl getUrl(String path) {
        return HttpUrl.parse(VitaContext.getDelegate().getBaseUrl() + path);
    }

    /**
     * Only ONLINE_TEST and HTJ_TEST count as testing, which sends env "test"; every other
     * environment sends "prod".
     */
    private boolean isTesting() {
        ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
        switch (env) {
            case ONLINE_TEST:
            case HTJ_TEST:
                return true;
            default:
                return false;
        }
    }
}
