/*
 * Sends event requests over HTTP for the event library. execute merges the app's default headers
 * with the request's own params, posts the event data as the body, and answers through the library
 * callback: a network failure becomes an EventResponse carrying the IOException, and a reply
 * becomes one with its code and data. When the startup-optimisation switch is on, the same send is
 * postponed until the startup stage listener completes.
 */
package com.valdanor.station.appinit.core.event;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.event.network.EventNetwork;
import com.valdanor.pinduoduo.event.network.EventRequest;
import com.valdanor.pinduoduo.event.network.EventResponse;
import com.valdanor.pinduoduo.startup.StartupStageListener;
import com.valdanor.station.common.HttpRequestBuilder;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.startup.StartupIdleHelper;
import com.valdanor.station.uikit.util.AbUtils;

import java.io.IOException;
import java.util.Map;

public class StationEventRequestHandler implements EventNetwork {

    @Override
    public void execute(EventRequest request, Callback callback) {
        // With the switch on, nothing is sent until StartupIdleHelper calls onComplete. The
        // request goes out whether success is true or false.
        if (AbUtils.isStartUpOptEnabled()) {
            StartupIdleHelper.addStageListener(new StartupStageListener() {
                @Override
                public void onComplete(boolean success) {
                    super.onComplete(success);
                    Map<String, String> headers = RequestUtil.defaultHeaders();
                    // putAll runs after the defaults are fetched, so a request param with the same
                    // name as a default header replaces it.
                    headers.putAll(request.getParams());
                    HttpRequestBuilder.create(request.getEventName()).headers(headers)
                            .body(request.getEventData()).build().enqueue(new QuickCall.Callback<String>() {
                        @Override
                        public void onFailure(IOException exception) {
                            callback.onResponse(new EventResponse(exception));
                        }

                        @Override
                        public void onResponse(HttpErrorResponse<String> response) {
                            try {
                                Logger.d("StationEventRequestHandlerImpl", "response: " + response);
                                // A null response returns without calling the callback, so the
                                // library receives no result for that request.
                                if (response == null) {
                                    return;
                                }
                                callback.onResponse(new EventResponse(response.getCode(), response.getData()));

                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            });
        } else {
            // The same send as the deferred branch, started at once; headers, body and callback
            // handling match it exactly.
            Map<String, String> headers = RequestUtil.defaultHeaders();
            headers.putAll(request.getParams());
            HttpRequestBuilder.create(request.getEventName()).headers(headers).body(request.getEventData()).build().enqueue(new QuickCall.Callback<String>() {
                @Override
                public void onFailure(IOException exception) {
                    callback.onResponse(new EventResponse(exception));
                }

                @Override
                public void onResponse(HttpErrorResponse<String> response) {
                    try {
                        Logger.d("StationEventRequestHandlerImpl", "response: " + response);
                        if (response == null) {
                            return;
                        }
                        callback.onResponse(new EventResponse(response.getCode(), response.getData()));

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }

    }
}
