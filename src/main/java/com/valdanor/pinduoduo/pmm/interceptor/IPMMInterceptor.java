/*
 * Single-method hook that receives a report's BaseReportParams.
 */
package com.valdanor.pinduoduo.pmm.interceptor;

import com.valdanor.core.track.api.report.model.BaseReportParams;

public interface IPMMInterceptor {
    void intercept(BaseReportParams params);
}
