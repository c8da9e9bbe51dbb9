/*
 * Posts component status records to the gateway's component upload endpoint; uploadComponents
 * always uses status code 1. Depending on an AB switch, it sends either one batched request whose
 * data list holds a status list and dimension map per component, or one request per component
 * through uploadComponent. Both paths build the URL from the delegate's base URL and attach the
 * delegate's common query parameters. Both enqueue the request without a callback, so failures are
 * not observed here. buildDimensionMap supplies the same per-component fields to both request
 * shapes.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.report;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import com.valdanor.pinduoduo.arch.vita.http.VitaHttpJsonBody;

public class ComponentUploader {
    public static void uploadComponents(List<? extends RemoteComponentInfo> components) {
        // With the batch switch on, a single request carries all components; with it off, each
        // component gets its own request.
        if (ABUtils.isBulkUploadV3()) {
            uploadStatusBatch(1, components);
        } else {
            Iterator iterator = NullSafeOps.safeListIterator(components);
            while (iterator.hasNext()) {
                uploadComponent(1, (RemoteComponentInfo) iterator.next());
            }
        }
    }

    public static void uploadComponent(int statusCode, RemoteComponentInfo info) {
        // Components whose URLs are not resolved are skipped without any request or log.
        if (info.urlsResolved) {
            uploadWithStatusCodes(Collections.singletonList(statusCode), info);
        }
    }

    private static HttpUrl buildUploadUrl() {
        String baseUrl = VitaContext.getDelegate().getBaseUrl() + "/api/one-gateway-client/zone/v1/component/upload";
        // HttpUrl.parse returns null for a malformed URL, for example a base URL without an http
        // or https scheme; callers then send nothing.
        return HttpUrl.parse(baseUrl);
}

    private static void uploadStatusBatch(int statusCode, List<? extends RemoteComponentInfo> infoList) {
        HttpUrl url = buildUploadUrl();
        if (url == null) {
            return;
        }

        // An empty or null list sends no request at all, rather than a body with an empty data
        // array.
        if (EmptyCheckUtils.isEmpty(infoList)) {
            return;
        }

        List<Map<String, Object>> dataList = new ArrayList<>();
        Iterator iterator = NullSafeOps.safeListIterator(infoList);
        while (iterator.hasNext()) {
            RemoteComponentInfo info = (RemoteComponentInfo) iterator.next();
            // Each element pairs a one-item status list with that component's dimension map, the
            // same fields a single request carries at top level; two components give a data array
            // of two such objects under type 1.
            dataList.add(ConcurrentMapBuilder.<Object>of("status_code_list", Collections.singletonList(statusCode))
                    .put("dimension", buildDimensionMap(info))
                    .getMap());
        }

        RequestBody requestBody = VitaHttpJsonBody.Builder.newJsonBuilder().put("type", 1)
                .put("data", dataList)
                .build();

        QuickCall.newWebBuilder(url.toString()).setQueryParams(VitaContext.getDelegate().getCommonParams())
                .setRequestBody(requestBody).build().enqueueWithoutCallback();
    }

    private static void uploadWithStatusCodes(List<Integer> statusCodes, RemoteComponentInfo info) {
        // Returns early for unresolved URLs even though uploadComponent already checks this before
        // calling.
        if (!info.urlsResolved) {
            return;
        }
        HttpUrl url = buildUploadUrl();
        if (url == null) {
            return;
        }

        RequestBody requestBody = VitaHttpJsonBody.Builder.newJsonBuilder().put("type", 1)
                .put("status_code_list", statusCodes)
                .put("dimension", buildDimensionMap(info))
                .build();
        // The request is only enqueued with no callback, so the caller sees neither success nor
        // failure.
        QuickCall.newWebBuilder(url.toString()).setQueryParams(VitaContext.getDelegate().getCommonParams())
                .setRequestBody(requestBody).build().enqueueWithoutCallback();
    }

    private static Map<String, Object> buildDimensionMap(RemoteComponentInfo info) {
        // The same dimension object is used by both request shapes, keyed by snake_case names
        // mapped from RemoteComponentInfo fields.
        Map<String, Object> map = new HashMap<>();
        NullSafeOps.safeMapPut(map,"cpnt_id", info.componentId);
        NullSafeOps.safeMapPut(map,"version", info.version);
        NullSafeOps.safeMapPut(map,"build_no", info.buildNumber);
        NullSafeOps.safeMapPut(map,"type", info.type);
        NullSafeOps.safeMapPut(map,"private_properties", info.privateProperties);
        NullSafeOps.safeMapPut(map,"deploy_id", info.deployId);
        NullSafeOps.safeMapPut(map,"release_status", info.releaseStatus);
        NullSafeOps.safeMapPut(map,"stage", info.releaseStage);
        NullSafeOps.safeMapPut(map,"mcm_group_en_name", info.mcmGroupEnName);
        NullSafeOps.safeMapPut(map, "dir_name", info.dirName);
        return map;
    }
}
