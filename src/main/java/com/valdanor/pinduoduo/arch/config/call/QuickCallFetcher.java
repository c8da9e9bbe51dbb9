/*
 * Adapts a QuickCall experiment request to PendingRequest. The request is built once in the
 * constructor. fetch enqueues it asynchronously and turns QuickCall's callbacks into
 * ResponseCallback calls. cancel cancels that same call object.
 */
package com.valdanor.pinduoduo.arch.config.call;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegate;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpWorker;
import com.valdanor.pinduoduo.arch.config.internal.util.AbTestRequestBuilder;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;

import java.io.IOException;
import java.util.List;

public class QuickCallFetcher implements PendingRequest<AbExpWorker.ExpEntity> {

    /**
     * Built once for each fetcher by AbTestRequestBuilder, so fetch and cancel act on the same
     * request.
     */
    QuickCall call;

    public QuickCallFetcher(Supplier<String> appKey, List<String> forceUpdateKeys, long expVersion, boolean ignoreCfgVer, long cfgVer, ConfigDelegate.Component component) {
        call = AbTestRequestBuilder.createExpRequest(appKey, forceUpdateKeys, expVersion, ignoreCfgVer,cfgVer, component);
    }

    @Override
    public void fetch(ResponseCallback<AbExpWorker.ExpEntity> callback) {
        call.enqueue(new QuickCall.Callback<AbExpWorker.ExpEntity>() {

            @Override
            public void onFailure(IOException exception) {
                if (exception == null) {
                    Logger.e("PinRC.AbExpQuickCall", "onFailure, exception is null");
                    return;
                }
                callback.onFailure(exception);
            }

            @Override
            public void onResponse(HttpErrorResponse<AbExpWorker.ExpEntity> httpResponse) {
                // A missing response becomes a failure, so callers get an IOException instead of a
                // null wrapper.
                if (httpResponse == null) {
                    callback.onFailure(new IOException("response is null"));
                    return;
                }

                // Every non-null response goes to onSuccess, including HTTP error statuses. The
                // caller must read the success flag and the error body in the wrapper to tell them
                // apart.
                Response<AbExpWorker.ExpEntity> responseWrapper = new Response<>(
                        (AbExpWorker.ExpEntity) httpResponse.body(), httpResponse.isSuccessful(),
                        httpResponse.getMessage(), httpResponse.errorBody());

                callback.onSuccess(responseWrapper);
            }

        });

    }

    @Override
    public void cancel() {
        call.cancel();
        Logger.i("PinRC.AbExpQuickCall", "cancel quickCall");
    }
}
