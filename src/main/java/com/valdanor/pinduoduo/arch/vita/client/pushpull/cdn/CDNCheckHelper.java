/*
 * Asks a server which candidate component builds may be fetched from the CDN, and passes the
 * filtered list to a callback. check sends each component's variants to the server asynchronously
 * through QuickCall: full brotli, full 7z, and diff brotli when diffFlag is set. On a usable
 * response it keeps the input components whose build number and id match an allowed result.
 * NOT_EXISTS results with compressType 0 then clear a brotli url on matching kept components. On a
 * client, transport or response error, each path instead calls back with only the components whose
 * releaseStatus is 2.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.foundation.ServiceProvider;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.CDNCheckResultReporter;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.http.VitaHttpJsonBody;
import com.valdanor.pinduoduo.arch.vita.http.VitaJsonBodyUtils;
import com.valdanor.pinduoduo.basekit.util.CollectionUtils;
import java.util.Objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

/**
 * @Description  向服务端进行 cdn check
 */
public class CDNCheckHelper {

    /**
     * Log tag shared by every message in this class.
     */
    private static final String TAG = "Vita.PullPush.CDNCheckHelper";


    /**
     * 客户端错误，如 url 为空
     */
    public static final int ERROR_UTL = -1;
    /**
     * 请求失败
     */
    public static final int REQUEST_FAILED = -2;
    /**
     * 响应异常
     */
    public static final int ERROR_RESPONSE_ILLEGAL = -3;

    //----------以下为服务端返回的 code------------

    /**
     * 成功
     */
    public static final int SUCCESS = 0;

    /**
     * 已禁用
     */
    public static final int DISABLE = 1;

    /**
     * 被阻止
     */
    public static final int BLOCKED = 2;

    /**
     * Build 号被放弃
     */
    public static final int ABANDONED = 4;

    /**
     * Zone 和此组件无关联
     */
    public static final int NO_RELATION = 3;

    /**
     * 组件不存在
     */
    public static final int NOT_EXISTS = 5;

    /**
     * 下载数量超限
     */
    public static final int DOWNLOAD_AMOUNT_LIMIT = 6;

    /**
     * 其他版本命中
     */
    public static final int OTHER_VERSION_HIT = 7;

    /**
     * HttpUrl.parse returns null when the joined string is not a valid http or https URL, and
     * check turns that null into ERROR_UTL.
     */
    private static HttpUrl getUrl() {
        return HttpUrl.parse(VitaContext.getDelegate().getBaseUrl() + "/api/one-gateway-client/zone/v1/component/cdn/check");
    }


    /**
     * Receives either a negative client-side code with the release-only fallback list, or SUCCESS
     * with the server-approved list.
     */
    public interface CDNCheckCallback {
        /**
         * 执行cdn check 后回调
         *
         * @param code     请求 code, 0 为成功
         * @param compList cdn check 后需要进行下载的组件
         */
        void onCallback(int code, List<RemoteComponentInfo> compList);
    }

    /**
     * 执行 cdn check 逻辑
     *
     * @param compList           检查合格的 cdnCheck 列表
     * @param cdnCheckCallback 回调
     */
    public static void check(final List<RemoteComponentInfo> compList,boolean isAutoUpgrade, final CDNCheckCallback cdnCheckCallback) {
        // An empty or null list skips the request and reports SUCCESS with the same list object,
        // so a null input reaches the callback as null.
        if (CollectionUtils.isEmpty(compList)) {
            cdnCheckCallback.onCallback(SUCCESS, compList);
            return;
        }
        HttpUrl url = getUrl();
        if (url == null) {
            Logger.error(TAG, "empty url");
            cdnCheckCallback.onCallback(ERROR_UTL, getReleaseInfo(compList));
            return;
        }

        // The body lists one entry per variant, so the server answers per variant and not per
        // component.
        RequestBody body = buildCdnCheckRequest(compList);

        // The common params go in the query string and the component list goes in the body; check
        // returns before either callback method runs.
        QuickCall.newBuilder(url.toString())
                .setQueryParams(VitaContext.getDelegate().getCommonParams())
                .setRequestBody(body).build().enqueue(new QuickCall.Callback<CDNCheckResp>() {
            @Override
            public void onResponse(HttpErrorResponse<CDNCheckResp> response) {
                // A null or unsuccessful HTTP response falls back to release components, the same
                // as a null body.
                if (response == null || !response.isSuccessful()) {
                    Logger.info(TAG, "response error");
                    cdnCheckCallback.onCallback(ERROR_RESPONSE_ILLEGAL, getReleaseInfo(compList));
                    return;
                }
                CDNCheckResp checkResp = response.body();
                if (checkResp == null) {
                    Logger.info(TAG, "empty check response");
                    cdnCheckCallback.onCallback(ERROR_RESPONSE_ILLEGAL, getReleaseInfo(compList));
                    return;
                }
                // allowedList holds the caller's own RemoteComponentInfo objects, so the url
                // clearing below changes items in compList too.
                List<RemoteComponentInfo> allowedList = new ArrayList<>();
                List<CDNCheckResp.CDNCheckCompResult> notAllowedList = new ArrayList<>();
                Iterator<CDNCheckResp.CDNCheckCompResult> resultIterator = SafeCalls.iterator(checkResp.objectList);
                while (resultIterator.hasNext()) {
                    CDNCheckResp.CDNCheckCompResult compResult = resultIterator.next();
                    // Rejected results are only logged and dropped, except NOT_EXISTS ones, which
                    // are kept to prune urls from other variants of the same build that were
                    // allowed.
                    if (!compResult.allowDownload) {
                        if (compResult.code == NOT_EXISTS) {
                            notAllowedList.add(compResult);
                        }
                        Logger.info(TAG, "comp : %s, buildNo : %s, is not allowed download, errorCode = %s",
                                compResult.compId,
                                compResult.buildNo,
                                compResult.code
                        );
                        continue;
                    }
                    // A linear search stops at the first match. Several variants of one build can
                    // be allowed, so the contains check keeps each component once: full br and
                    // full 7z both allowed for comp A build 10 still add A a single time.
                    Iterator<RemoteComponentInfo> infoIterator = SafeCalls.iterator(compList);
                    while (infoIterator.hasNext()) {
                        RemoteComponentInfo info = infoIterator.next();
                        if (isMatch(compResult, info)) {
                            if (!allowedList.contains(info)) {
                                allowedList.add(info);
                            }
                            break;
                        }
                    }
                }

                // 对于 NOT EXIST 的结果，废弃对应组件的 br 下载方式
                Iterator<CDNCheckResp.CDNCheckCompResult> notAllowedIterator = SafeCalls.iterator(notAllowedList);
                // Only results with compressType 0 clear a url, and their diff flag picks whether
                // the diff or the full brotli url is removed. Components that were never allowed
                // are not touched.
                while (notAllowedIterator.hasNext()) {
                    CDNCheckResp.CDNCheckCompResult notAllowedResult = notAllowedIterator.next();
                    String compId = notAllowedResult.compId;
                    Iterator<RemoteComponentInfo> allowedIterator = SafeCalls.iterator(allowedList);
                    while (allowedIterator.hasNext()) {
                        RemoteComponentInfo allowedInfo = allowedIterator.next();
                        if (Objects.equals(allowedInfo.componentId, compId)
                                && Objects.equals(allowedInfo.buildNumber, notAllowedResult.buildNo)
                                && notAllowedResult.compressType == 0) {
                            if (notAllowedResult.diff) {
                                allowedInfo.clearBrotliDiffUrl();
                            } else {
                                allowedInfo.clearBrotliUrl();
                            }
                        }
                    }
                }

                // This logs the size of the input list, not of allowedList.
                Logger.info(TAG, "cdn check success, download info size : %s", SafeCalls.size(compList));
                // Reporting runs before the callback, using the raw response including the
                // rejected results.
                CDNCheckResultReporter.reportCdnCheckResults(checkResp, isAutoUpgrade);
                cdnCheckCallback.onCallback(SUCCESS, allowedList);
            }

            @Override
            public void onFailure(IOException exception) {
                Logger.error(TAG, "onFailure, exception : ", exception);
                // A transport failure also gets the release-only fallback list, under
                // REQUEST_FAILED.
                cdnCheckCallback.onCallback(REQUEST_FAILED, getReleaseInfo(compList));
            }
        });
    }

    /**
     * 回退方案，只会返回release 组件
     *
     * @param compList 原组件列表
     * @return release 列表
     */
    private static List<RemoteComponentInfo> getReleaseInfo(List<RemoteComponentInfo> compList) {
        // Fallback used on every error path; it returns a new list that keeps only components
        // whose releaseStatus is 2.
        List<RemoteComponentInfo> releaseInfo = new ArrayList<>();
        Iterator<RemoteComponentInfo> compIterator = SafeCalls.iterator(compList);
        while (compIterator.hasNext()) {
            RemoteComponentInfo compInfo = compIterator.next();
            if (compInfo.releaseStatus == 2) {
                releaseInfo.add(compInfo);
            }
        }
        return releaseInfo;
    }


    /**
     * A result and a component match when both the build number and the component id are equal,
     * and Objects.equals treats two nulls as equal.
     */
    private static boolean isMatch(CDNCheckResp.CDNCheckCompResult checkResult, RemoteComponentInfo compInfo) {
        return Objects.equals(compInfo
                .buildNumber, checkResult.buildNo) && Objects.equals(compInfo
                .componentId, checkResult.compId);
    }

    private static RequestBody buildCdnCheckRequest(Collection<RemoteComponentInfo> compList) {
        // The builder is used as one of two known types; any other type would throw a
        // ClassCastException in the cast.
        Object builder = VitaJsonBodyUtils.generateJsonBodyBuilder();
        return builder instanceof VitaHttpJsonBody.JsonBodyBuilder
                ? ((VitaHttpJsonBody.JsonBodyBuilder) builder).put("components", buildCompInfoList(compList)).build()
                : ((ServiceProvider.RequestBuilder) builder).addParam("components", buildCompInfoList(compList)).build();
    }


    /**
     * A null or empty collection gives a new empty list, and null elements are skipped.
     */
    public static List<CDNCheckCompInfo> buildCompInfoList(Collection<RemoteComponentInfo> componentList) {
        if (componentList == null || componentList.size() <= 0) {
            return new ArrayList<>();
        }

        List<CDNCheckCompInfo> checkCompInfoList = new ArrayList<>();
        // Each component adds two entries, or three with diffFlag, in the order diff br, full br,
        // full 7z. Two components where only one has diffFlag therefore yield five entries.
        for (RemoteComponentInfo componentInfo : componentList) {
            if (componentInfo == null) {
                continue;
            }
            if (componentInfo.diffFlag) {
                checkCompInfoList.add(CDNCheckCompInfo.buildDiffBr(componentInfo));
            }
            checkCompInfoList.add(CDNCheckCompInfo.buildFullBr(componentInfo));
            checkCompInfoList.add(CDNCheckCompInfo.buildFull7z(componentInfo));
        }
        return checkCompInfoList;
    }
}
