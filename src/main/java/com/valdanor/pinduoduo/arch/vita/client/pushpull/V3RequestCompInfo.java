/*
 * Builds the request-side form of cached component entries from V3RespCompInfo. The compId, basic
 * info MD5 and release records are copied from the cached entry, but the virtual version is taken
 * from the local component store. getDefaultVersion then reads the version of the first released
 * record.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class V3RequestCompInfo implements Serializable {

    @SerializedName("cpnt_id")
    protected String compId;

    @SerializedName("virtual_version")
    protected String virtualVersion;
    @SerializedName("basic_info_md5")
    protected String basicInfoMd5;

    @SerializedName("release_list")
    protected List<RequestRecord> recordList = new ArrayList<>();


    /**
     * recordList gets a fresh list so each call fills its own records. Each source record becomes
     * a RequestRecord that keeps only its status, version, build number and app version bounds.
     */
    public static V3RequestCompInfo fromV3CompInfo(V3RespCompInfo v3RespCompInfo) {
        V3RequestCompInfo v3RequestCompInfo = new V3RequestCompInfo();
        v3RequestCompInfo.compId = v3RespCompInfo.compId;
        // The virtual version comes from the local component store for this compId, not from the
        // cached entry's virtualVersion.
        v3RequestCompInfo.virtualVersion = VitaContext.getModuleProvider().getComponentStore().getVirtualVersion(v3RespCompInfo.compId);
        v3RequestCompInfo.basicInfoMd5 = v3RespCompInfo.basicInfoMd5;
        v3RequestCompInfo.recordList = new ArrayList<>();
        for (Iterator<V3RespCompInfo.V3CompRecord> iterator = NullSafeOps.safeListIterator(v3RespCompInfo.recordList); iterator.hasNext(); ) {
            V3RespCompInfo.V3CompRecord v3CompRecord = iterator.next();
            v3RequestCompInfo.recordList.add(new RequestRecord(v3CompRecord));
        }
        return v3RequestCompInfo;
    }

    /**
     * Keeps the input order, converting each element with the single-entry overload.
     */
    public static List<V3RequestCompInfo> fromV3CompInfo(List<V3RespCompInfo> v3RespCompInfos) {
        List<V3RequestCompInfo> result = new ArrayList<>();
        for (Iterator<V3RespCompInfo> iterator = NullSafeOps.safeListIterator(v3RespCompInfos); iterator.hasNext(); ) {
            V3RespCompInfo v3RespCompInfo = iterator.next();
            result.add(fromV3CompInfo(v3RespCompInfo));
        }
        return result;
    }

    /**
     * releaseStatus 1/灰度中, 2/已发版
     */
    protected static class RequestRecord implements Serializable {
        /**
         * By default a record is released and unbounded by app version, with -∞ and +∞ as bounds;
         * the copying constructor overwrites all five values.
         */
        @SerializedName("release_status")
        public int releaseStatus = 2;
        @SerializedName("version")
        public String version;
        @SerializedName("build_no")
        public String buildNo;

        @SerializedName("min_app_version")
        protected String minAppVersion = "-\u221e";
        @SerializedName("max_app_version")
        protected String maxAppVersion = "+\u221e";

        public RequestRecord() {

        }

        public RequestRecord(V3RespCompInfo.V3CompRecord record) {
            releaseStatus = record.releaseStatus;
            version = record.version;
            buildNo = record.buildNo;
            minAppVersion = record.minAppVersion;
            maxAppVersion = record.maxAppVersion;
        }
    }

    public String getCompId() {
        return compId;
    }

    /**
     * Example: records [status 1 version 1.2.0, status 2 version 1.1.0] return 1.1.0; only status
     * 1 records, or none, fall through to 0.0.0.
     */
    public String getDefaultVersion() {
        if (!EmptyCheckUtils.isEmpty(recordList)) {
            for (Iterator<RequestRecord> iterator = NullSafeOps.safeListIterator(recordList); iterator.hasNext(); ) {
                RequestRecord record = iterator.next();
                if (record.releaseStatus == 2) {
                    return record.version;
                }
            }
        }
        return "0.0.0";
    }
}
