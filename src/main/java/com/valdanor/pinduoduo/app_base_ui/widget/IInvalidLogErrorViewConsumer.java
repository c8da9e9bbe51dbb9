package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;

import com.valdanor.router.ModuleService;

/**
 * Router service that handles login when the retry button of {@link InvalidLogErrorView} is tapped.
 */
public interface IInvalidLogErrorViewConsumer extends ModuleService {
    /**
     * Route name passed to Router.build to look up this service.
     */
    String ROUTER = "InvalidLogErrorViewConsumer";

    void login(Context context, RetryListener retryListener);
}
