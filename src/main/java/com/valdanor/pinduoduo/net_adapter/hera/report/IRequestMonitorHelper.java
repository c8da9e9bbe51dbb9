/*
 * Defines the contract for a service, fetched through the router, that steers request monitoring:
 * whether API errors are reported, app id and foreground state, process age, sampling and VIP
 * checks, and which group ids and error-code module reports use. Most methods have permissive or
 * inert defaults, so an implementation only has to supply the six abstract ones.
 * RequestMonitorHelperHolder falls back to an inert implementation when no route is registered
 * under ROUTE_KEY.
 */
package com.valdanor.pinduoduo.net_adapter.hera.report;

import com.valdanor.router.GlobalService;

import java.util.HashMap;
import java.util.Map;

public interface IRequestMonitorHelper extends GlobalService {
    String ROUTE_KEY = "ROUTE_KEY_FOR_REQUEST_MONITOR_HELPER";
    /**
     * Interface fields are implicitly public static final, so this and
     * defaultmonitorReportGroupIds are single instances seen by every reader, while their public
     * fields stay writable.
     */
    ErrorCodeModule defaultErrorCodeModule = new ErrorCodeModule();

    MonitorReportGroupIds defaultmonitorReportGroupIds = new MonitorReportGroupIds();

    boolean enableApiErrorReport(int appid, int errorMsgType, String reqUrl);

    int getAppid();

    boolean isForeground();

    default boolean openMonitor(){
        return false;
    }

    long getProcessAliveDuration();

    ErrorCodeModule getErrorCodeModule();

    MonitorReportGroupIds getMonitorReportGroupIds();

    default boolean useNewReportStyle(){return true;}

    default boolean enableReportApi(){
        return false;
    }

    default boolean ignoreSampling(String req_url){
        return false;
    }

    default boolean isEnableReportForSchedule(String reqUrl){
        return true;
    }

    default boolean isValidOperatorCode(String simOperatorCode){
        return true;
    }

    default boolean isLocalVip(String vip){
        return true;
    }

    default void dispatchReportInfo(Map<String,String> stringExtras, Map<String,String> extramap,
                                             Map<String,Long> doubleExtras, HashMap<String,String> errorInfo){};

    default String getSimOperator(){
        return "";
    }

    class MonitorReportGroupIds{

        public int groupIdA = 11143;
        public int groupIdB = 11149;
        public int groupIdC = 11092;
        public int groupIdD = 70062;
        public int groupIdE = 91860;
        public int groupIdF = 91861;

    }

    class ErrorCodeModule{
        public int errorCode = 0;
    }
}
