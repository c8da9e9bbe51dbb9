package com.valdanor.pinduoduo.arch.config.call;

import java.io.IOException;

/**
 * An experiment fetch that is sent once and can be cancelled: CallManager hands out a
 * QuickCallFetcher or a SystemCallFetcher, and the experiment worker answers through the callback.
 */
public interface PendingRequest<T> {

    void fetch(ResponseCallback<T> callback);

    void cancel();

    interface ResponseCallback<T> {
        /**
         * Called for every answer the server gave, successful or not; check Response.isSuccessful.
         */
        void onSuccess(Response<T> response);

        void onFailure(IOException exception);
    }
}
