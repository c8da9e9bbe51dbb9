package com.valdanor.pinduoduo.arch.vita;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;
import com.valdanor.pinduoduo.arch.vita.model.VitaFetchReq;
import com.valdanor.pinduoduo.arch.vita.clean.DownloadListener2;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Builder to fetch components.</p>
 *
 */
public class VitaFetchBuilder {

    /**
     * Collects fetch options and hands one FetchRequestInfo to the fetcher. compId and compIdList
     * add to the list without removing duplicates.
     */
    private static final String TAG = "Vita.VitaFetchBuilder";

    private final List<String> compIdList = new ArrayList<>();
    /**
     * call back when fetch finish.
     */
    private FetchReporter listener = null;
    /**
     * is guaranteed to be an immediate fetch.
     */
    private boolean immediate = false;
    /**
     * Request bizType when fetching manually.
     * If empty, then throw exception if is debug mode.
     */
    private String bizType = null;

    /**
     * Whether fetch on background is allowed.
     */
    private boolean allowBackgroundDownload = false;

    public VitaFetchBuilder() {

    }

    /**
     * Fetch one component(may list many).
     *
     * @param compId unique components.
     * @return it self to operator.
     */
    public VitaFetchBuilder compId(String compId) {
        compIdList.add(compId);

        return this;
    }

    /**
     * Fetch multi components.
     *
     * @param compIdList component of id list.
     * @return it self to operator.
     */
    public VitaFetchBuilder compIdList(List<String> compIdList) {
        if (!EmptyCheckUtils.isEmpty(compIdList)) {
            // Null or empty lists are ignored, so the builder state is unchanged.
            this.compIdList.addAll(compIdList);
        }

        return this;
    }

    /**
     * Callback when fetch is finish.
     *
     * @param listener fetch callback.
     * @return it self to operator.
     */
    public VitaFetchBuilder listener(FetchReporter listener) {
        this.listener = listener;

        return this;
    }

    /**
     * component fetch style.
     *
     * @param immediate true fetch immediate or trigger a delay fetch.
     * @return it self to operator.
     */
    public VitaFetchBuilder immediate(boolean immediate) {
        this.immediate = immediate;

        return this;
    }

    /**
     * Fetch component.
     *
     * @param bizType biz type.
     * @return it self to operator.
     * @apiNote If the client do not set up bizType while invokes {@link #fetch()},
     * this method will throw a {@link RuntimeException} in DEBUG-VERSION.
     */
    public VitaFetchBuilder bizType(String bizType) {
        this.bizType = bizType;

        return this;
    }

    /**
     * Whether fetch on background is allowed.
     *
     * @param allowBackgroundDownload set true will allow download patch on background
     * @return it self to operator.
     */
    public VitaFetchBuilder allowBackgroundDownload(boolean allowBackgroundDownload) {
        this.allowBackgroundDownload = allowBackgroundDownload;

        return this;
    }

    /**
     * Fetch component.
     *
     * @return fetch result.
     */
    public VitaFetchReq fetch() {
        // Returned object is never filled in. Every path returns this same empty request, so it
        // does not carry the fetch result.
        final VitaFetchReq reqBodyList = new VitaFetchReq();

        // With no component ids nothing is sent and the listener is never called.
        if (compIdList.isEmpty()) {
            Logger.d(TAG, "compIdList is EMPTY!");

            return reqBodyList;
        }

        if (TextUtils.isEmpty(bizType)) {
            Logger.d(TAG, "bizType could NOT be empty when fetch component!");
            // A missing bizType throws only in debug builds. Otherwise the fetch proceeds with a
            // null or empty bizType.
            if((VitaContext.isDebuggable())) {
                throw new RuntimeException("bizType could NOT be empty, please invoke bizType() to show what biz you are.");
            }
        }
        final DownloadListener2 vitaFetcher = VitaContext.getModuleProvider().getDownloadListener();
        final FetchRequestInfo requestInfo;
        // fetch priority
        int prior;
        // Immediate fetches get priority 8 and delayed fetches get priority 2.
        if (immediate) {
            prior = 8;
        } else {
            // delay fetch.
            prior = 2;
        }
        // The timestamp records when the request was built. compIdList is passed as is, so later
        // compId calls on this builder would also change the list held by the request.
        requestInfo = new FetchRequestInfo(
                listener,
                immediate,
                System.currentTimeMillis(),
                prior,
                compIdList,
                allowBackgroundDownload,
                bizType);

        vitaFetcher.fetch(requestInfo);
        return reqBodyList;
    }
}
