/*
 * Parcelable bundle of network settings: host configs, a setup config, a host list, a URL string,
 * four options held as ints, and a map of heartbeat configs keyed by integer. Either of two
 * constructors builds it, it is carried between processes, and it is compared by value.
 * writeToParcel and the Parcel constructor handle the fields in one fixed order, and CREATOR sends
 * incoming parcels to that constructor. checkIsNull reports whether required parts are missing,
 * and the boolean getters decode the int options.
 */
package com.valdanor.basiccomponent.titan.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Arrays;
import java.util.HashMap;

public class TitanNetworkConfig implements Parcelable {
    public HostNetConfig[] hostNetConfigs;
    public StNovaSetupConfig stNovaSetupConfig;
    public String[] longLinkEnableHosts;

    /**
     * The options are held as ints (the constructors store only 1 or 0), so they go straight into
     * the parcel with writeInt and into hashCode without conversion.
     */
    private int useNewProto;
    private int useNewLongLinkStrategy;
    private int appId;
    private int forceIpv6;

    public String multicastHttpSyncUrl;
    /**
     * Starts as an empty map, so an instance built without heartbeat data still has a non-null
     * map; the Parcel constructor replaces it with whatever readHashMap returns.
     */
    public HashMap<Integer, StHeartbeatConfig> heartbeatIntervaleMaps = new HashMap<>();

    protected TitanNetworkConfig(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; reordering either side
        // shifts every later value.
        hostNetConfigs = in.createTypedArray(HostNetConfig.CREATOR);
        // The class loader lets readParcelable resolve the StNovaSetupConfig class when rebuilding
        // the object.
        stNovaSetupConfig = in.readParcelable(StNovaSetupConfig.class.getClassLoader());
        longLinkEnableHosts = in.createStringArray();
        multicastHttpSyncUrl = in.readString();
        useNewProto = in.readInt();
        useNewLongLinkStrategy = in.readInt();
        appId = in.readInt();
        forceIpv6 = in.readInt();
        // The StHeartbeatConfig class loader is used to resolve the map's values as they are
        // rebuilt.
        heartbeatIntervaleMaps = in.readHashMap(StHeartbeatConfig.class.getClassLoader());
    }

    public static final Creator<TitanNetworkConfig> CREATOR = new Creator<TitanNetworkConfig>() {
        @Override
        public TitanNetworkConfig createFromParcel(Parcel in) {
            return new TitanNetworkConfig(in);
        }

        @Override
        public TitanNetworkConfig[] newArray(int size) {
            return new TitanNetworkConfig[size];
        }
    };

    /**
     * Fixes the options: useNewProto to 1, and useNewLongLinkStrategy and forceIpv6 to 0. The
     * heartbeat map is taken from heartBeatConfig when one is given; otherwise the empty default
     * map stays.
     */
    public TitanNetworkConfig(HostNetConfig[] hostNetConfigs, StNovaSetupConfig stNovaSetupConfig, String[] longLinkEnableHosts, String multicastHttpSyncUrl, int appId, HeartBeatConfig heartBeatConfig) {
        this.hostNetConfigs = hostNetConfigs;
        this.stNovaSetupConfig = stNovaSetupConfig;
        this.longLinkEnableHosts = longLinkEnableHosts;
        this.useNewProto = 1;
        this.useNewLongLinkStrategy = 0;
        this.appId = appId;
        this.forceIpv6 = 0;
        this.multicastHttpSyncUrl = multicastHttpSyncUrl;
        if (heartBeatConfig != null && heartbeatIntervaleMaps != null) {
            this.heartbeatIntervaleMaps = heartBeatConfig.heartbeatIntervaleMaps;
        }
    }

    /**
     * Each boolean is stored as 1 or 0, and a null map argument keeps the empty default rather
     * than storing null.
     */
    public TitanNetworkConfig(HostNetConfig[] hostNetConfigs, StNovaSetupConfig stNovaSetupConfig, String[] longLinkEnableHosts, boolean useNewProto, boolean useNewLongLinkStrategy, String multicastHttpSyncUrl, int appId, boolean forceIpv6, HashMap<Integer, StHeartbeatConfig> heartbeatIntervaleMaps) {
        this.hostNetConfigs = hostNetConfigs;
        this.stNovaSetupConfig = stNovaSetupConfig;
        this.longLinkEnableHosts = longLinkEnableHosts;
        this.useNewProto = useNewProto?1:0;
        this.useNewLongLinkStrategy = useNewLongLinkStrategy?1:0;
        this.appId = appId;
        this.forceIpv6 = forceIpv6?1:0;
        this.multicastHttpSyncUrl = multicastHttpSyncUrl;
        if (heartbeatIntervaleMaps != null) {
            this.heartbeatIntervaleMaps = heartbeatIntervaleMaps;
        }
    }

    public boolean checkIsNull() {
        // Returns true when a required part is absent: no setup config, a null or empty host
        // config array, or no sync URL. The host list and heartbeat map are not checked. For
        // example, a zero-length hostNetConfigs array gives true even when every other field is
        // set.
        if (stNovaSetupConfig == null || hostNetConfigs == null || hostNetConfigs.length <=0 || multicastHttpSyncUrl == null){
            return true;
        }
        return false;
    }


    public int getAppId() {
        return this.appId;
    }

    public boolean isUseNewProto() {
        return this.useNewProto != 0;
    }

    public boolean isUseNewLongLinkStrategy() {
        return this.useNewLongLinkStrategy != 0;
    }

    public boolean getForceIpv6() {
        // Only the value 1 counts as true here, while the other two getters accept any nonzero
        // value; the constructors store only 0 or 1, so the getters agree for instances built that
        // way.
        return this.forceIpv6 == 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TitanNetworkConfig that = (TitanNetworkConfig) o;

        if (useNewProto != that.useNewProto) return false;
        if (useNewLongLinkStrategy != that.useNewLongLinkStrategy) return false;
        if (appId != that.appId) return false;
        if (forceIpv6 != that.forceIpv6) return false;
        // Arrays.equals compares element by element using each HostNetConfig's equals, and treats
        // two null arrays as equal.
        if (!Arrays.equals(hostNetConfigs, that.hostNetConfigs)) return false;
        if (stNovaSetupConfig != null ? !stNovaSetupConfig.equals(that.stNovaSetupConfig) : that.stNovaSetupConfig != null)
            return false;
        if (!Arrays.equals(longLinkEnableHosts, that.longLinkEnableHosts)) return false;
        if (multicastHttpSyncUrl != null ? !NullSafeOps.safeStringEquals(multicastHttpSyncUrl, that.multicastHttpSyncUrl) : that.multicastHttpSyncUrl != null)
            return false;
        // Two null maps count as equal; otherwise HashMap.equals compares the entries.
        return heartbeatIntervaleMaps != null ? heartbeatIntervaleMaps.equals(that.heartbeatIntervaleMaps) : that.heartbeatIntervaleMaps == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, each step multiplying by 31, so equal
        // objects produce equal hashes.
        int result = Arrays.hashCode(hostNetConfigs);
        result = 31 * result + (stNovaSetupConfig != null ? stNovaSetupConfig.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(longLinkEnableHosts);
        result = 31 * result + useNewProto;
        result = 31 * result + useNewLongLinkStrategy;
        result = 31 * result + appId;
        result = 31 * result + forceIpv6;
        result = 31 * result + (multicastHttpSyncUrl != null ? NullSafeOps.safeStringHashCode(multicastHttpSyncUrl) : 0);
        result = 31 * result + (heartbeatIntervaleMaps != null ? heartbeatIntervaleMaps.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TitanNetworkConfig{" +
                "hostNetConfigs=" + (hostNetConfigs == null ? "null" : Arrays.asList(hostNetConfigs).toString()) +
                ", stNovaSetupConfig=" + stNovaSetupConfig +
                ", longLinkEnableHosts=" + (longLinkEnableHosts == null ? "null" : Arrays.asList(longLinkEnableHosts).toString()) +
                ", useNewProto=" + useNewProto +
                ", useNewLongLinkStrategy=" + useNewLongLinkStrategy +
                ", appId=" + appId +
                ", forceIpv6=" + forceIpv6 +
                ", multicastHttpSyncUrl='" + multicastHttpSyncUrl + '\'' +
                ", heartbeatIntervaleMaps=" + heartbeatIntervaleMaps +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // must match createTypedArray in the Parcel constructor
        dest.writeTypedArray(hostNetConfigs, flags);
        // Written as a Parcelable with its class name, which is why the Parcel constructor passes
        // a class loader to readParcelable.
        dest.writeParcelable(stNovaSetupConfig, flags);
        dest.writeStringArray(longLinkEnableHosts);
        dest.writeString(multicastHttpSyncUrl);
        dest.writeInt(useNewProto);
        dest.writeInt(useNewLongLinkStrategy);
        dest.writeInt(appId);
        dest.writeInt(forceIpv6);
        // The map is written last, matching the readHashMap call at the end of the Parcel
        // constructor.
        dest.writeMap(heartbeatIntervaleMaps);
    }
}
