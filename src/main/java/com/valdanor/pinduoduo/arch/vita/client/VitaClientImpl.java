/*
 * Sends component fetch and query requests to the remote service over QuickCall and reports each
 * outcome to a ResultCallback as an integer code plus response. Both fetch and query build the URL
 * from the delegate's base URL, fill a JSON body with the request's components and virtual
 * versions plus client capabilities (formats, screen density, environment, cipher level and
 * version), attach the delegate's common query parameters and enqueue the call. Codes are 0 for
 * success with data, -1 for an unparsable URL, -2 for a successful response without data, -3 for
 * an I/O failure or unsuccessful response, and for fetch -4 when no components are given. fetch
 * can instead be handed to the module recorder when an A/B switch is on and every requested
 * component is locally fetchable.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import android.app.PddActivityThread;
import android.content.Context;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.http.VitaHttpJsonBody;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;
import com.valdanor.pinduoduo.vita.patch.util.PatchUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public class VitaClientImpl implements ComponentApi {

    /**
     * Screen density truncated to an integer string, read once in the constructor; a density of
     * 2.75 is sent as "2".
     */
    private final String density;

    /**
     * Needs the application to exist already, since it reads display metrics from the current
     * application's context.
     */
    public VitaClientImpl() {
        Context context = PddActivityThread.currentApplication().getApplicationContext();
        density = String.valueOf((int) context.getResources().getDisplayMetrics().density);
    }

    /**
     * True when every non-empty component name is in V3CompUtils' fetch list; empty names are
     * skipped, so an empty request also yields true.
     */
    private boolean hasOnlyLocalComponents(FetchReq fetchReq) {
        List<String> componentNames = fetchReq.getComponentNames();
        List<String> localComps = V3CompUtils.getFetchComps();
        Iterator iterator = NullSafeOps.safeListIterator(componentNames);
        while (iterator.hasNext()) {
            String compName = (String) iterator.next();
            if (!TextUtils.isEmpty(compName) && !localComps.contains(compName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the concatenated base URL and path do not parse, which callers turn into
     * code -1.
     */
    private HttpUrl buildUrl(String path) {
        return HttpUrl.parse(VitaContext.getDelegate().getBaseUrl() + path);
    }

    /**
     * Only HTJ_TEST and ONLINE_TEST count as test; every other environment sends "prod" in the env
     * field.
     */
    private boolean isTestEnv() {
        ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
        switch (env) {
            case HTJ_TEST:
            case ONLINE_TEST: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public void fetch(final FetchReq req, final ResultCallback<FetchResp> callback) {

        // Runs before the empty-components check, so with the switch on an empty request goes to
        // the recorder instead of failing with -4.
        if (AbTest.isTrue("vita_fetch_api_v2_to_v3", false) && hasOnlyLocalComponents(req)) {
            VitaContext.getModuleProvider().getRecorder().fetch(req, callback::onCallback);
            return;
        }

        ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
        Logger.i("Vita.VitaClient", "fetch, req hash: %s, req: %s, env: %s",
                NullSafeOps.safeObjectHashCode(req), req, env.getValue());

        if (EmptyCheckUtils.isEmpty(req.getComponents())) {
            callback.onCallback(-4, null);
            return;
        }

        // fetch posts to the delegate's configurable query path, whereas query uses a fixed path.
        HttpUrl url = buildUrl(VitaContext.getDelegate().getQueryPath());
        if (url == null) {
            callback.onCallback(-1, null);
            return;
        }

        VitaHttpJsonBody.JsonBodyBuilder bodyBuilder = new VitaHttpJsonBody.Builder()
                .put("components", req.getComponents())
                .put("virtual_versions", req.getVirtualVersions())
                .put("support_formats", VitaContext.getPatchInstaller().getFlags())
                .put("density", density)
                .put("env", isTestEnv() ? "test" : "prod")
                .put("support_security_level", VitaContext.getCipher().getCipherLevel())
                .put("flat_so", true)
                .put("security_version", VitaContext.getCipher().getCipherVersion());

        // accept_diff_types is only sent when the config-center switch is on; the pull in
        // MetaInfoDataCenter always sends it.
        if (VitaContext.getConfigCenter().getBoolean("support_zip_diff_switch", false)) {
            bodyBuilder.put("accept_diff_types", PatchUtils.createZeroList());
        }

        RequestBody body = bodyBuilder.build();

        QuickCall.newWebBuilder(url.toString())
                .setQueryParams(VitaContext.getDelegate().getCommonParams())
                .setRequestBody(body)
                .build()
                .enqueue(new QuickCall.Callback<FetchResp>() {
            @Override
            public void onFailure(IOException e) {
                callback.onCallback(-3, null);
            }

            @Override
            public void onResponse(HttpErrorResponse<FetchResp> resp) {
                // A null or non-successful response is reported the same way as an I/O failure,
                // with -3.
                if (resp == null || !resp.isSuccessful()) {
                    callback.onCallback(-3, null);
                } else {
                    FetchResp fetchResp = resp.getData();
                    Logger.i("Vita.VitaClient", "fetch, req hash: %s, resp: %s",
                            NullSafeOps.safeObjectHashCode(req), fetchResp);
                    // A successful HTTP response whose body parsed to null is told apart from
                    // transport errors with -2.
                    if (fetchResp == null) {
                        callback.onCallback(-2, null);
                        return;
                    }
                    callback.onCallback(0, fetchResp);
                }
            }
        });
    }

    /**
     * Same flow as fetch but without the recorder shortcut or the empty-components check, so an
     * empty components list is still sent.
     */
    @Override
    public void query(final QueryReq req, final ResultCallback<QueryResp> callback) {
        ComponentApi.Environment2 env = VitaContext.getDelegate().getEnvironment();
        Logger.i("Vita.VitaClient", "query, req hash: %s, req: %s, env: %s",
                NullSafeOps.safeObjectHashCode(req), req, env.getValue());

        HttpUrl url = buildUrl("/api/app/v1/component/query");
        if (url == null) {
            callback.onCallback(-1, null);
            return;
        }

        // An empty indices list is put as null rather than as an empty array.
        VitaHttpJsonBody.JsonBodyBuilder bodyBuilder = new VitaHttpJsonBody.Builder().put("components", req.getComponents())
                .put("virtual_versions", req.getVirtualVersions())
                .put("indices", EmptyCheckUtils.isEmpty(req.getIndices()) ? null : req.getIndices())
                .put("support_formats", VitaContext.getPatchInstaller().getFlags())
                .put("density", density)
                .put("env", isTestEnv() ? "test" : "prod")
                .put("support_security_level", VitaContext.getCipher().getCipherLevel())
                .put("flat_so", true)
                .put("security_version", VitaContext.getCipher().getCipherVersion());

        if (VitaContext.getConfigCenter().getBoolean("support_zip_diff_switch", false)) {
            bodyBuilder.put("accept_diff_types", PatchUtils.createZeroList());
        }

        RequestBody body = bodyBuilder.build();

        QuickCall.newWebBuilder(url.toString())
                .setQueryParams(VitaContext.getDelegate().getCommonParams())
                .setRequestBody(body)
                .build()
                .enqueue(new QuickCall.Callback<QueryResp>() {

            @Override
            public void onFailure(IOException e) {
                callback.onCallback(-3, null);
            }

            @Override
            public void onResponse(HttpErrorResponse<QueryResp> resp) {
                // Failure handling mirrors fetch: -3 for transport or HTTP failure, -2 for missing
                // data, 0 otherwise.
                if (resp == null || !resp.isSuccessful()) {
                    callback.onCallback(-3, null);
                } else {
                    QueryResp queryResp = resp.getData();
                    Logger.i("Vita.VitaClient", "query req hash: %s, resp: %s",
                            NullSafeOps.safeObjectHashCode(req), queryResp);
                    if (queryResp == null) {
                        callback.onCallback(-2, null);
                        return;
                    }
                    callback.onCallback(0, queryResp);
                }
            }
        });
    }
}
