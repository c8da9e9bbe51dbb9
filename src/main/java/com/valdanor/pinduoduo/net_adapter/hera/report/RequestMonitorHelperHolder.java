/*
 * Hands out one IRequestMonitorHelper for the whole process. It resolves the helper lazily from
 * the router under ROUTE_KEY and substitutes an inert helper when no route is registered.
 */
package com.valdanor.pinduoduo.net_adapter.hera.report;

import com.valdanor.router.Router;

public class RequestMonitorHelperHolder {
    private static volatile IRequestMonitorHelper instance = null;
    private static final IRequestMonitorHelper.ErrorCodeModule errorCodeModule = new IRequestMonitorHelper.ErrorCodeModule();

    private static final IRequestMonitorHelper.MonitorReportGroupIds monitorReportGroupIds = new IRequestMonitorHelper.MonitorReportGroupIds();

    /**
     * Inert fallback: reports nothing, claims the app is in the background, and returns appid 0
     * and alive duration -1. It hands back the interface's shared default modules.
     */
    private static final IRequestMonitorHelper noopHelper = new IRequestMonitorHelper() {
        @Override
        public boolean enableApiErrorReport(int appid, int errorMsgType, String reqUrl) {
            return false;
        }

        @Override
        public int getAppid() {
            return 0;
        }

        @Override
        public boolean isForeground() {
            return false;
        }

        @Override
        public boolean openMonitor() {
            return false;
        }

        @Override
        public long getProcessAliveDuration() {
            return -1;
        }

        @Override
        public IRequestMonitorHelper.ErrorCodeModule getErrorCodeModule() {
            return defaultErrorCodeModule;
        }

        @Override
        public IRequestMonitorHelper.MonitorReportGroupIds getMonitorReportGroupIds() {
            return defaultmonitorReportGroupIds;
        }

    };

    /**
     * The volatile field is checked without a lock, so concurrent first callers may each resolve
     * the route, and the last write is kept. If the router yields null, the fallback is returned
     * but instance stays null, so the next call tries the route again.
     */
    public static IRequestMonitorHelper getHelper() {
        if (instance == null) {
            if (Router.hasRoute(IRequestMonitorHelper.ROUTE_KEY)) {
                instance = Router.build(IRequestMonitorHelper.ROUTE_KEY).getGlobalService(IRequestMonitorHelper.class);
            } else {
                instance = noopHelper;
            }
        }
        return instance != null ? instance : noopHelper;
    }
}
