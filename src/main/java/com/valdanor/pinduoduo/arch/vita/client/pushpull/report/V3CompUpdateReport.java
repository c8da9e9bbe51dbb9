/*
 * Sends status reports for components whose isV3Comp flag is set to a gateway upload endpoint
 * under the delegate's base URL. reportReceivedNewComp walks a list and reports each element with
 * RECEIVED_COMP. The public report wraps one code in a singleton list and hands it to the private
 * overload. That overload builds a JSON body holding a fixed type of 1, the code list and a
 * dimension map from assembleDimension, then queues the request without a callback, so callers
 * never see the outcome.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.ServiceProvider;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.http.VitaHttpJsonBody;
import com.valdanor.pinduoduo.arch.vita.http.VitaJsonBodyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public class V3CompUpdateReport {
    /**
     * Codes sent in status_code_list; 2 is not defined here. These values are separate from
     * VitaConstants.ReportPatchCode, where for example DOWNLOAD_SUCCESS is 2 rather than 3.
     */
    public static final int RECEIVED_COMP = 1;
    public static final int DOWNLOAD_SUCCESS = 3;
    public static final int DOWNLOAD_FAILURE = 4;
    public static final int START_PATCH = 5;
    public static final int PATCH_SUCCESS = 6;
    public static final int PATCH_FAILURE = 7;

    private static HttpUrl getUrl() {
        // HttpUrl.parse returns null when the joined string is not a valid http or https URL,
        // which the private report checks before use.
        HttpUrl url = HttpUrl.parse(VitaContext.getDelegate().getBaseUrl() + "/api/one-gateway-client/zone/v1/component/upload");
        return url;
    }

    public static void reportReceivedNewComp(List<? extends RemoteComponentInfo> remoteComponentInfoList){
        // Each element gets its own request, so a list holding three V3 components sends three
        // requests; elements without the V3 flag are dropped inside report.
        Iterator<? extends RemoteComponentInfo> iter = SafeCalls.iterator(remoteComponentInfoList);
        while (iter.hasNext()){
            RemoteComponentInfo remoteComponentInfo = iter.next();
            report(RECEIVED_COMP, remoteComponentInfo);
        }

    }

    public static void report(int statusCode, RemoteComponentInfo remoteComponentInfo){
        // Non-V3 components produce no request at all; the private overload repeats this check for
        // its own callers.
        if (remoteComponentInfo.isV3Comp){
            report(Collections.singletonList(statusCode), remoteComponentInfo);
        }
    }


    private static void report(List<Integer> statusCodeList, RemoteComponentInfo remoteComponentInfo){
        if (!remoteComponentInfo.isV3Comp){
            return;
        }
        HttpUrl url = getUrl();
        // An unparseable base URL makes the report drop silently rather than throw.
        if (url == null) {
            return;
        }

        // the builder comes from one of two JSON body implementations
        Object jsonBodyBuilder = VitaJsonBodyUtils.generateJsonBodyBuilder();
        // Anything that is not a VitaHttpJsonBody.JsonBodyBuilder is cast to
        // ServiceProvider.RequestBuilder, so the utility must return one of these two types or the
        // cast throws; both branches write the same three fields.
        RequestBody requestJsonBody =
                jsonBodyBuilder instanceof VitaHttpJsonBody.JsonBodyBuilder ?
                        ((VitaHttpJsonBody.JsonBodyBuilder) jsonBodyBuilder)
                        .put("type", 1)
                        .put("status_code_list", statusCodeList)
                        .put("dimension", assembleDimension(remoteComponentInfo))
                        .build() : ((ServiceProvider.RequestBuilder) jsonBodyBuilder)
                        .addParam("type", 1)
                        .addParam("status_code_list", statusCodeList)
                        .addParam("dimension", assembleDimension(remoteComponentInfo))
                        .build();


        // The common params go in the query string and the report in the body;
        // enqueueWithoutCallback sends asynchronously and leaves no way to learn whether the
        // server accepted it.
        QuickCall.newBuilder(url.toString())
                .setQueryParams(VitaContext.getDelegate().getCommonParams())
                .setRequestBody(requestJsonBody)
                .build()
                .enqueueWithoutCallback();
    }

    /**
     * Every field is copied through SafeCalls.put, so the map's behaviour on null values
     * is decided by that helper; the keys are the server's field names and must not be renamed.
     */
    private static Map<String,Object> assembleDimension(RemoteComponentInfo remoteComponentInfo) {
        Map<String,Object> map = new HashMap<>();

        SafeCalls.put(map, "cpnt_id", remoteComponentInfo.componentId);
        SafeCalls.put(map, "version", remoteComponentInfo.version);
        SafeCalls.put(map, "build_no", remoteComponentInfo.buildNumber);
        // This type is the component's own type, separate from the top-level "type" of 1 in the
        // request body.
        SafeCalls.put(map, "type", remoteComponentInfo.type);
        SafeCalls.put(map, "private_properties", remoteComponentInfo.privateProperties);
        SafeCalls.put(map, "deploy_id", remoteComponentInfo.deployId);
        SafeCalls.put(map, "release_status", remoteComponentInfo.releaseStatus);
        SafeCalls.put(map, "release_stage", remoteComponentInfo.releaseStage);
        SafeCalls.put(map, "mcm_group_en_name", remoteComponentInfo.mcmGroupEnName);
        SafeCalls.put(map, "dir_name", remoteComponentInfo.dirName);

        return map;
    }
}
