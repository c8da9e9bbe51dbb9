/*
 * Per-host connection settings: the host and its original name, backup IPs, ports, debug IPs and
 * debug ports, plus three flags. An instance can be built directly or rebuilt from a Parcel, and
 * NetworkConfig carries an array of them through its own Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order. equals and hashCode cover every field, comparing
 * arrays by content.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Arrays;

public class HostNetConfig implements Parcelable {
    public int type;
    public String host;
    /**
     * Keeps the host name as first given; the short constructor sets it equal to host.
     */
    public String originHost;
    public String[] backupIps;
    public int[] ports;
    public String[] debugIps;
    public int[] debugPorts;
    public boolean preConnect;
    public boolean isTmpLink;
    public boolean noopSysalarm;

    /**
     * Short form: originHost copies host and noopSysalarm is false, so the result equals a
     * long-form build given those two values.
     */
    public HostNetConfig(int type, String host,
                         String[] backupIps, int[] ports,
                         String[] debugIps, int[] debugPorts, boolean preConnect, boolean isTmpLink) {
        this.type = type;
        this.host = host;
        this.originHost = host;
        this.backupIps = backupIps;
        this.ports = ports;
        this.debugIps = debugIps;
        this.debugPorts = debugPorts;
        this.preConnect = preConnect;
        this.isTmpLink = isTmpLink;
        this.noopSysalarm = false;
    }

    /**
     * Long form sets all ten fields, which lets originHost differ from host.
     */
    public HostNetConfig(int type, String host, String originHost,
                         String[] backupIps, int[] ports,
                         String[] debugIps, int[] debugPorts, boolean preConnect, boolean isTmpLink, boolean noopSysalarm) {
        this.type = type;
        this.host = host;
        this.originHost = originHost;
        this.backupIps = backupIps;
        this.ports = ports;
        this.debugIps = debugIps;
        this.debugPorts = debugPorts;
        this.preConnect = preConnect;
        this.isTmpLink = isTmpLink;
        this.noopSysalarm = noopSysalarm;
    }

    /**
     * Reads in exactly the order writeToParcel writes: an int, two strings, a string array, an int
     * array, a string array, an int array, then three bytes, each byte turning into true when
     * non-zero. Moving or adding a field on only one side shifts every later read.
     */
    protected HostNetConfig(Parcel in) {
        this.type = in.readInt();
        this.host = in.readString();
        this.originHost = in.readString();
        this.backupIps = in.createStringArray();
        this.ports = in.createIntArray();
        this.debugIps = in.createStringArray();
        this.debugPorts = in.createIntArray();
        this.preConnect = in.readByte() != 0;
        this.isTmpLink = in.readByte() != 0;
        this.noopSysalarm = in.readByte() != 0;
    }

    /**
     * Required by Parcelable; NetworkConfig also hands it to createTypedArray to rebuild each
     * element.
     */
    public static final Creator<HostNetConfig> CREATOR = new Creator<HostNetConfig>() {
        @Override
        public HostNetConfig createFromParcel(Parcel in) {
            return new HostNetConfig(in);
        }

        @Override
        public HostNetConfig[] newArray(int size) {
            return new HostNetConfig[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HostNetConfig that = (HostNetConfig) o;

        if (type != that.type) return false;
        if (preConnect != that.preConnect) return false;
        if (isTmpLink != that.isTmpLink) return false;
        if (noopSysalarm != that.noopSysalarm) return false;
        // A null host on both sides counts as equal; originHost is checked the same way.
        if (host != null ? !NullSafeOps.safeStringEquals(host, that.host) : that.host != null)
            return false;
        if (originHost != null ? !NullSafeOps.safeStringEquals(originHost, that.originHost) : that.originHost != null)
            return false;
        // Arrays.equals compares element by element, so two separately built arrays holding the
        // same IPs or ports match, and two null arrays match too.
        if (!Arrays.equals(backupIps, that.backupIps)) return false;
        if (!Arrays.equals(ports, that.ports)) return false;
        if (!Arrays.equals(debugIps, that.debugIps)) return false;
        return Arrays.equals(debugPorts, that.debugPorts);
    }

    @Override
    public int hashCode() {
        // Uses Arrays.hashCode so content-equal arrays hash alike, keeping hashCode in line with
        // equals; each boolean adds 1 or 0.
        int result = type;
        result = 31 * result + (host != null ? NullSafeOps.safeStringHashCode(host) : 0);
        result = 31 * result + (originHost != null ? NullSafeOps.safeStringHashCode(originHost) : 0);
        result = 31 * result + Arrays.hashCode(backupIps);
        result = 31 * result + Arrays.hashCode(ports);
        result = 31 * result + Arrays.hashCode(debugIps);
        result = 31 * result + Arrays.hashCode(debugPorts);
        result = 31 * result + (preConnect ? 1 : 0);
        result = 31 * result + (isTmpLink ? 1 : 0);
        result = 31 * result + (noopSysalarm ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "HostNetConfig{" +
                "type=" + type +
                ", host='" + host + '\'' +
                ", originHost='" + originHost + '\'' +
                ", backupIps=" + Arrays.toString(backupIps) +
                ", ports=" + Arrays.toString(ports) +
                ", debugIps=" + Arrays.toString(debugIps) +
                ", debugPorts=" + Arrays.toString(debugPorts) +
                ", preConnect=" + preConnect +
                ", isTmpLink=" + isTmpLink +
                ", noopSysalarm=" + noopSysalarm +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines what the Parcel constructor must read back; each boolean is
        // written as a single byte, 1 or 0.
        dest.writeInt(this.type);
        dest.writeString(this.host);
        dest.writeString(this.originHost);
        dest.writeStringArray(this.backupIps);
        dest.writeIntArray(this.ports);
        dest.writeStringArray(this.debugIps);
        dest.writeIntArray(this.debugPorts);
        dest.writeByte((byte) (this.preConnect ? 1 : 0));
        dest.writeByte((byte) (this.isTmpLink ? 1 : 0));
        dest.writeByte((byte) (this.noopSysalarm ? 1 : 0));
    }
}
