/*
 * Asks the component fetch endpoint under the delegate's base URL for the latest versions of the
 * components in a FetchReq. fetch builds a JSON body from the requested components plus this
 * device's state (stored basicInfoMd5 and virtual version), the environment category and the
 * cipher level, and enqueues it with QuickCall. When a body arrives, assembleLatestComponents
 * splits the returned components: those the request already holds at an equal or higher version go
 * to localStore.deleteComponents, and the rest become the response's latest list. Every outcome
 * reaches the caller as one numeric code plus a FetchResp marked as a V3 fetch.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.vita.callback.Callback;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fetcher.ComponentFetcher;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtil;
import com.valdanor.pinduoduo.arch.vita.utils.AbSwitchUtil;
import com.valdanor.pinduoduo.arch.vita.utils.EnvUtil;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionManager;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;
import com.valdanor.pinduoduo.vita.patch.inner.VitaCipher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;
import com.valdanor.pinduoduo.arch.vita.http.VitaHttpJsonBody;

public class CompV3Fetcher implements ComponentFetcher {
    private static final String TAG = "Vita.CompV3FetcherImpl";

    private final VitaCipher cipher;
    private final LocalComponentManager localStore;
    /**
     * Read only for each component's virtual version; the local md5 sent to the server comes from
     * localStore instead.
     */
    private final VirtualVersionManager md5Source;

    public CompV3Fetcher(VitaCipher cipher, LocalComponentManager localStore, VirtualVersionManager md5Source) {
        this.cipher = cipher;
        this.localStore = localStore;
        this.md5Source = md5Source;
    }

    /**
     * Turns each non-null requested component into one request entry, pairing the caller's name,
     * build number, version and flatSoDiff with what this device holds, in request order; a list
     * EmptyCheckUtils calls empty yields an empty list.
     */
    private List<V3FetchRequestComp> buildCompStates(FetchReq request) {
        List<V3FetchRequestComp> compStates = new ArrayList<>();
        List<UpdateComp> components = request.getComponents();
        if (EmptyCheckUtils.isEmpty(components)) {
            return compStates;
        }

        Iterator<UpdateComp> iterator = NullSafeOps.safeListIterator(components);
        while (iterator.hasNext()) {
            UpdateComp component = iterator.next();
            if (component == null)
                continue;

            LocalComponentInfo metaComp = localStore.getComponent(component.uniqueName);
            // Null when localStore has no entry under this name, so a component not yet installed
            // is still sent, just without an md5.
            String localMd5 = metaComp != null ? metaComp.basicInfoMd5
                    : null;

            String virtualVersion = md5Source.getVirtualVersion(component.uniqueName);
            compStates.add(new V3FetchRequestComp(component.uniqueName, localMd5, component.buildNumber, component.version, virtualVersion, component.flatSoDiff));
        }
        return compStates;
    }

    /**
     * Returns the remote components the caller should act on and, as a side effect, removes from
     * localStore the ones the request already has at an equal or newer version; a null or empty
     * latest list returns an empty list without touching the store.
     */
    private List<RemoteComponentInfo> assembleLatestComponents(FetchReq request, V3FetchResp response) {
        List<RemoteComponentInfo> latestComponents = new ArrayList<>();
        List<LocalComponentInfo> toDeleteComps = new ArrayList<>();
        List<V3RemoteComponentInfo> latestRemoteComps = response.getLatest();
        if (latestRemoteComps == null || latestRemoteComps.isEmpty()) {
            return latestComponents;
        }

        Iterator<V3RemoteComponentInfo> iterator = NullSafeOps
                .safeListIterator(latestRemoteComps);
        while (iterator.hasNext()) {
            V3RemoteComponentInfo remoteComp = iterator.next();
            if (remoteComp == null)
                continue;

            remoteComp.urlsResolved = true;

            // URLs are resolved here only when the component reports its use-url path disabled;
            // otherwise only the flag above changes.
            if (remoteComp.isUseUrlDisabled()) {
                remoteComp.resolveUrls();
            }

            // Example: the request holds a component at 2.1.0 and the server returns 2.0.0, so it
            // is converted to local info and queued for deletion; a remote 2.2.0 would go into the
            // result instead.
            if (isUpdatingComp(request, remoteComp)) {
                LocalComponentInfo localComponentInfo = RemoteComponentInfo.toLocalInfo(remoteComp);
                toDeleteComps.add(localComponentInfo);
            } else {
                latestComponents.add(remoteComp);
            }
        }

        if (!toDeleteComps.isEmpty()) {
            Logger.i(TAG, "assembleLatestComponents, toUpdateComps: %s", JSONFormatUtils.toJson(toDeleteComps));
            localStore.deleteComponents(toDeleteComps);
        }
        return latestComponents;
    }

    /**
     * True when some requested component has the same unique name as the remote one and a version
     * VersionUtil.isVersionAtLeast accepts against the remote version; the first match ends the
     * scan, and an empty request list gives false.
     */
    private boolean isUpdatingComp(FetchReq request, V3RemoteComponentInfo remoteComponentInfo) {
        List<UpdateComp> components = request.getComponents();
        if (EmptyCheckUtils.isEmpty(components)) {
            return false;
        }

        Iterator<UpdateComp> iterator = NullSafeOps.safeListIterator(components);
        while (iterator.hasNext()) {
            UpdateComp component = iterator.next();
            if (TextUtils.equals(component.uniqueName, remoteComponentInfo.componentId) &&
                    VersionUtil.isVersionAtLeast(component.version, remoteComponentInfo.version)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Result codes: -4 when the request has no components, -1 when the endpoint URL cannot be
     * parsed, -3 on a network failure or unsuccessful HTTP response, -2 when the body is null, and
     * 0 with the latest components otherwise. The same resp object goes back in every case.
     */
    @Override
    public void fetch(FetchReq request, Callback<FetchResp> callback) {
        String urlCategory = EnvUtil.getEnvCategory();
        Logger.i(TAG, "fetch, req hash: %s, req: %s, env: %s", NullSafeOps.safeObjectHashCode(request), request, urlCategory);

        FetchResp resp = new FetchResp();
        resp.setV3Fetch(true);
        if (EmptyCheckUtils.isEmpty(request.getComponents())) {
            callback.onCallback(-4, resp);
            return;
        }

        String configUrl = VitaContext.getDelegate().getBaseUrl() + "/api/one-gateway-client/zone/v1/component/fetch";
        HttpUrl parsedUrl = HttpUrl.parse(configUrl);
        if (parsedUrl == null) {
            callback.onCallback(-1, resp);
            return;
        }

        // Body keys are components (from buildCompStates), env, security_level and, only when the
        // V3 so switch is on, flat_so set to true.
        VitaHttpJsonBody.JsonBodyBuilder format = VitaHttpJsonBody.Builder.newJsonBuilder()
                .put("components", buildCompStates(request))
                .put("env", urlCategory)
                .put("security_level", cipher.getCipherLevel());
        if (AbSwitchUtil.isV3SoEnabled()) {
            format.put("flat_so", true);
        }
        QuickCall.newWebBuilder(parsedUrl.toString())
                .setQueryParams(VitaContext.getDelegate().getCommonParams())
                .setRequestBody(format.build())
                .build()
                .enqueue(new QuickCall.Callback<V3FetchResp>() {
                    @Override
                    public void onFailure(IOException exception) {
                        Logger.e(TAG, "fetch, req hash: " + NullSafeOps.safeObjectHashCode(request) + " error!", exception);
                        callback.onCallback(-3, resp);
                    }

                    @Override
                    public void onResponse(HttpErrorResponse<V3FetchResp> httpResponse) {
                        if (httpResponse == null || !httpResponse.isSuccessful()) {
                            Logger.i(TAG, "fetch, req hash: %s, resp is null or failed!", NullSafeOps.safeObjectHashCode(request));
                            callback.onCallback(-3, resp);
                            return;
                        }

                        V3FetchResp v3FetchResp = httpResponse.body();
                        Logger.i(TAG, "fetch, req hash: %s, resp: %s", NullSafeOps.safeObjectHashCode(request), v3FetchResp);
                        if (v3FetchResp == null) {
                            callback.onCallback(-2, resp);
                            return;
                        }

                        // Only this path sets latestComponents, so responses with a failure code
                        // carry none.
                        resp.setLatestComponents(assembleLatestComponents(request, v3FetchResp));
                        callback.onCallback(0, resp);
                    }
                });
    }
}
