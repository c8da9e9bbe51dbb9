/*
 * Bundles the settings for one kind of host lookup and moves them across an Android Parcel. These
 * are request headers, a scheme, a host list, backup addresses, two counts, a path, TTL values,
 * three StBannerConfig blocks, a ban type and an IPv6 flag. Field initializers and each
 * constructor's opening assignments supply defaults, and the all-arguments and Parcel constructors
 * then overwrite every field. writeToParcel and the Parcel constructor must list the fields in the
 * same order, because the Parcel stores no field names.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;

public class StGslbConfig implements Parcelable {

    /**
     * Set here for every constructor, but replaced by the all-arguments and Parcel constructors. A
     * null argument, or a null map in the Parcel, therefore leaves it null.
     */
    public HashMap<String,String> headers = new HashMap<>();
    public String scheme = "http";
    /**
     * Default host list, kept only by the no-argument constructor.
     */
    public String[] hosts = {"203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4",
            "2001:db8::5"};
    public String[] backupIps;
    public int highIpCount ;
    public int backupIpCount;
    public boolean isIpv6First;
    public String uri;
    public StNovaTTLInfo ttlInfo;
    public StBannerConfig ipBannerConfig;
    public StBannerConfig portBannerConfig;
    public StBannerConfig hostBannerConfig;
    public int hostBanType;

    /**
     * Default values. For example, ipBannerConfig gets fgTime 6*60 = 360, bgTime 12*60 = 720,
     * failCount 3 and banInterval 10, while hostBannerConfig gets 600, 900, 10 and 0.
     */
    public StGslbConfig() {
        this.backupIps = new String[0];
        this.highIpCount = 4;
        this.backupIpCount = 1;
        this.uri = "/d";
        this.ttlInfo = new StNovaTTLInfo(60,600,600);
        this.ipBannerConfig = new StBannerConfig(6*60,12*60,3,10);
        this.portBannerConfig = new StBannerConfig(60*60,120*60,6,10);
        this.hostBannerConfig = new StBannerConfig(10*60,15*60,10,0);
        this.hostBanType = 2;
    }

    public StGslbConfig(HashMap<String, String> headers, String scheme, String[] hosts, String[] backupIps, int highIpCount, int backupIpCount, String uri, StNovaTTLInfo ttlInfo,StBannerConfig ipBannerConfig,StBannerConfig portBannerConfig,StBannerConfig hostBannerConfig,int hostBanType, boolean isIpv6First) {
        // These defaults match the no-argument constructor, but each one is overwritten below, so
        // the result depends only on the arguments.
        this.backupIps = new String[0];
        this.highIpCount = 4;
        this.backupIpCount = 1;
        this.uri = "/d";
        this.ttlInfo = new StNovaTTLInfo(60,600,600);
        this.ipBannerConfig = new StBannerConfig(6*60,12*60,3,10);
        this.portBannerConfig = new StBannerConfig(60*60,120*60,6,10);
        this.hostBannerConfig = new StBannerConfig(10*60,15*60,10,0);
        this.hostBanType = 2;
        this.headers = headers;
        this.scheme = scheme;
        this.hosts = hosts;
        this.backupIps = backupIps;
        this.highIpCount = highIpCount;
        this.backupIpCount = backupIpCount;
        this.uri = uri;
        this.ttlInfo = ttlInfo;
        this.ipBannerConfig = ipBannerConfig;
        this.portBannerConfig = portBannerConfig;
        this.hostBannerConfig = hostBannerConfig;
        this.hostBanType = hostBanType;
        this.isIpv6First = isIpv6First;
    }

    protected StGslbConfig(Parcel in) {
        this.backupIps = new String[0];
        this.highIpCount = 4;
        this.backupIpCount = 1;
        this.uri = "/d";
        this.ttlInfo = new StNovaTTLInfo(60,600,600);
        this.ipBannerConfig = new StBannerConfig(6*60,12*60,3,10);
        this.portBannerConfig = new StBannerConfig(60*60,120*60,6,10);
        this.hostBannerConfig = new StBannerConfig(10*60,15*60,10,0);
        this.hostBanType = 2;
        // From here the reads mirror writeToParcel: a map, a string, two string arrays, two ints,
        // a string, four Parcelables, an int and a byte.
        headers = in.readHashMap(HashMap.class.getClassLoader());
        scheme = in.readString();
        hosts = in.createStringArray();
        backupIps = in.createStringArray();
        highIpCount = in.readInt();
        backupIpCount = in.readInt();
        uri = in.readString();
        // readParcelable returns null when a null object was written, so ttlInfo and the banner
        // configs can come back null despite the defaults set above.
        ttlInfo = in.readParcelable(StNovaTTLInfo.class.getClassLoader());
        ipBannerConfig = in.readParcelable(StBannerConfig.class.getClassLoader());
        portBannerConfig = in.readParcelable(StBannerConfig.class.getClassLoader());
        hostBannerConfig = in.readParcelable(StBannerConfig.class.getClassLoader());
        hostBanType = in.readInt();
        // isIpv6First travels as a byte, 1 for true and 0 for false; any nonzero byte reads as
        // true.
        isIpv6First = in.readByte() != 0;
    }

    public static final Creator<StGslbConfig> CREATOR = new Creator<StGslbConfig>() {
        @Override
        public StGslbConfig createFromParcel(Parcel in) {
            return new StGslbConfig(in);
        }

        @Override
        public StGslbConfig[] newArray(int size) {
            return new StGslbConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(headers);
        dest.writeString(scheme);
        dest.writeStringArray(hosts);
        dest.writeStringArray(backupIps);
        dest.writeInt(highIpCount);
        dest.writeInt(backupIpCount);
        dest.writeString(uri);
        // ttlInfo is written with flags 0, while the three banner configs receive the caller's
        // flags.
        dest.writeParcelable(this.ttlInfo,0);
        dest.writeParcelable(this.ipBannerConfig,flags);
        dest.writeParcelable(this.portBannerConfig,flags);
        dest.writeParcelable(this.hostBannerConfig,flags);
        dest.writeInt(this.hostBanType);
        dest.writeByte((byte) (this.isIpv6First ? 1 : 0));
    }

    @Override
    public String toString() {
        return "StGslbConfig{" +
                "headers=" + headers +
                ", scheme='" + scheme + '\'' +
                ", hosts=" + Arrays.toString(hosts) +
                ", backupIps=" + Arrays.toString(backupIps) +
                ", highIpCount=" + highIpCount +
                ", backupIpCount=" + backupIpCount +
                ", uri='" + uri + '\'' +
                ", ttlInfo=" + ttlInfo +
                ", ipBannerConfig=" + ipBannerConfig +
                ", portBannerConfig=" + portBannerConfig +
                ", hostBannerConfig=" + hostBannerConfig +
                ", hostBanType=" + hostBanType +
                ", isIpv6First=" + isIpv6First +
                '}';
    }
}
