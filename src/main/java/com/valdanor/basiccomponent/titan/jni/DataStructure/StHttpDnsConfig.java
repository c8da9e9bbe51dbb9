/*
 * Holds a scheme, a host list, a path, a key string, a parameter map and a StNovaTTLInfo, moves
 * them across an Android Parcel, and defines value equality. writeToParcel and the Parcel
 * constructor walk the fields in the same fixed order. equals compares every field but checks
 * ttlInfo only through its fg and bg values, while hashCode leaves ttlInfo out.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Arrays;
import java.util.HashMap;

public class StHttpDnsConfig implements Parcelable {
    public String scheme;
    public String[] hosts;
    public String path;
    public String encryKey;
    /**
     * Both constructors replace this initializer, so params is null whenever a null map is passed
     * in or was written to the Parcel.
     */
    public HashMap<String, String> params = new HashMap<>();

    public StNovaTTLInfo ttlInfo;
    public StHttpDnsConfig(String scheme, String[] hosts, String path, String encryKey,HashMap<String, String> params, StNovaTTLInfo ttlInfo) {
        this.scheme = scheme;
        this.hosts = hosts;
        this.path = path;
        this.encryKey = encryKey;
        this.params = params;
        this.ttlInfo = ttlInfo;
    }

    /**
     * Reads in writeToParcel's order: scheme, hosts, path, encryKey, params, ttlInfo.
     */
    protected StHttpDnsConfig(Parcel in) {
        scheme = in.readString();
        hosts = in.createStringArray();
        path = in.readString();
        encryKey = in.readString();
        params = in.readHashMap(HashMap.class.getClassLoader());
        ttlInfo = in.readParcelable(StNovaTTLInfo.class.getClassLoader());
    }


    public static final Creator<StHttpDnsConfig> CREATOR = new Creator<StHttpDnsConfig>() {
        @Override
        public StHttpDnsConfig createFromParcel(Parcel in) {
            return new StHttpDnsConfig(in);
        }

        @Override
        public StHttpDnsConfig[] newArray(int size) {
            return new StHttpDnsConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(scheme);
        dest.writeStringArray(hosts);
        dest.writeString(path);
        dest.writeString(encryKey);
        dest.writeMap(params);
        dest.writeParcelable(ttlInfo,0);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StHttpDnsConfig that = (StHttpDnsConfig) o;

        // Each of the three string checks treats two nulls as equal and a null against a non-null
        // as unequal. Only when this side is non-null does NullSafeOps decide.
        if (scheme != null ? !NullSafeOps.safeStringEquals(scheme, that.scheme) : that.scheme != null)
            return false;
        // Arrays.equals compares hosts element by element and treats two null arrays as equal.
        if (!Arrays.equals(hosts, that.hosts)) return false;
        if (path != null ? !NullSafeOps.safeStringEquals(path, that.path) : that.path != null)
            return false;
        if (encryKey != null ? !NullSafeOps.safeStringEquals(encryKey, that.encryKey) : that.encryKey != null)
            return false;
        // Only fg and bg are compared, so two configs whose ttlInfo differs in any other value are
        // still equal.
        if (ttlInfo != null ? that.ttlInfo == null || ttlInfo.fg != that.ttlInfo.fg || ttlInfo.bg != that.ttlInfo.bg : that.ttlInfo != null)
            return false;
        return params != null ? params.equals(that.params) : that.params == null;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running value by 31 and adds the next field's hash, using 0 for
        // a null field. ttlInfo is left out, so configs that differ only in ttlInfo get the same
        // hash.
        int result = scheme != null ? NullSafeOps.safeStringHashCode(scheme) : 0;
        result = 31 * result + Arrays.hashCode(hosts);
        result = 31 * result + (path != null ? NullSafeOps.safeStringHashCode(path) : 0);
        result = 31 * result + (encryKey != null ? NullSafeOps.safeStringHashCode(encryKey) : 0);
        result = 31 * result + (params != null ? params.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // ttlInfo is not printed, and hosts is shown as a list or as null.
        return new StringBuffer("StHttpDnsConfig{")
                .append("scheme='").append(scheme).append('\'')
                .append(", hosts=").append(hosts != null? Arrays.asList(hosts).toString() : "null")
                .append(", path='").append(path).append('\'')
                .append(", encryKey='").append(encryKey).append('\'')
                .append(", params=").append(params)
                .append('}').toString();
    }
}
