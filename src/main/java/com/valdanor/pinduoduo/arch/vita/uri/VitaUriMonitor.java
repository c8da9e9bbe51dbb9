/*
 * Reports URI read events, index load time and completeness-check deletions to the VitaContext
 * reporter. Each method builds a dimension map keyed by "tag", plus a numeric data map where there
 * is a count or cost. Read errors go under the error group id and all other events under the
 * normal one.
 */
package com.valdanor.pinduoduo.arch.vita.uri;

import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.util.HashMap;
import java.util.Map;

public class VitaUriMonitor {

    /**
     * Group ids passed to onDetailedStats; onReadError is the only method that uses the error
     * group.
     */
    private static final long GROUP_ID_ERROR = 91151;
    private static final long GROUP_ID_NORMAL = 91152;

    /**
     * The "schema" dimension carries the uri and "type" carries remoteScheme.
     */
    public static void onReadBegin(String remoteScheme, String uri) {
        Map<String, String> dim = new HashMap<>();
        SafeCalls.put(dim, "tag", "onReadBegin");
        SafeCalls.put(dim, "type", remoteScheme);
        SafeCalls.put(dim, "schema", uri);
        VitaContext.getReporter().onDetailedStats(GROUP_ID_NORMAL, dim, null, null, null);
    }

    public static void onReadFinish(String remoteScheme, String uri, String compId, long costTime) {
        Map<String, String> dim = new HashMap<>();
        SafeCalls.put(dim, "tag", "onReadFinish");
        SafeCalls.put(dim, "type", remoteScheme);
        SafeCalls.put(dim, "schema", uri);
        // The component id is passed through CompIdUtils.getCompId before it is reported, and the read
        // cost in milliseconds goes in the data map.
        SafeCalls.put(dim, "comp_id", CompIdUtils.getCompId(compId));

        Map<String, Long> data = new HashMap<>();
        SafeCalls.put(data, "cost_time", costTime);

        VitaContext.getReporter().onDetailedStats(GROUP_ID_NORMAL, dim, null, null, data);
    }

    public static void onReadError(String remoteScheme, String uri, String compId) {
        Map<String, String> dim = new HashMap<>();
        SafeCalls.put(dim, "tag", "onReadError");
        SafeCalls.put(dim, "type", remoteScheme);
        SafeCalls.put(dim, "schema", uri);
        SafeCalls.put(dim, "comp_id", CompIdUtils.getCompId(compId));

        VitaContext.getReporter().onDetailedStats(GROUP_ID_ERROR, dim, null, null, null);
    }

    /**
     * initUriMap passes its elapsed wall-clock time in milliseconds.
     */
    public static void onInitFinish(long initCostTime) {
        Map<String, String> dim = new HashMap<>();
        SafeCalls.put(dim, "tag", "onInitFinish");
        Map<String, Long> data = new HashMap<>();
        SafeCalls.put(data, "cost_time", initCostTime);
        VitaContext.getReporter().onDetailedStats(GROUP_ID_NORMAL, dim, null, null, data);
    }

    /**
     * doCompletenessCheck passes the number of entries it dropped for any reason, not only http
     * uris.
     */
    public static void onDeleteHttpUri(long deleteHttpUriCount) {
        Map<String, String> dim = new HashMap<>();
        SafeCalls.put(dim, "tag", "onDeleteHttpUri");
        Map<String, Long> data = new HashMap<>();
        SafeCalls.put(data, "size", deleteHttpUriCount);
        VitaContext.getReporter().onDetailedStats(GROUP_ID_NORMAL, dim, null, null, data);
    }


}
