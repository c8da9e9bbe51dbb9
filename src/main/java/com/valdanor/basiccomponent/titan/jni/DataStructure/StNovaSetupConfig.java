/*
 * Bundles the setup settings (StGslbConfig, StHttpDnsConfig, three StBannerConfig values with a
 * ban type, IPv6 and GSLB switches, a directory, process name, app id, user agent, OS code, client
 * version and titanId) into one Parcelable value. An instance comes either from the public
 * constructor or from the Parcel constructor through CREATOR, and writeToParcel is its only write
 * path. A Parcel carries no field names, so the read and write methods must list the sixteen
 * fields in the same order and encoding. equals and hashCode cover all sixteen fields, so two
 * configs match only when every setting does.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class StNovaSetupConfig implements Parcelable {

	/**
	 * Assigns each argument straight to its field with no null checks. Nested configs are kept by
	 * reference, so later changes made to those objects show up here too.
	 */
	public StNovaSetupConfig(StGslbConfig stGslbConfig, boolean bIpv6First, boolean bCloseGslb,
			String sztLongDir, String szProcName, int iAppId, String szUserAgent, int iOs, String szClientVersion,
			String szTitanId, boolean bUseBackupHost, StHttpDnsConfig stHttpDnsConfig, StBannerConfig stIpBanConfig, StBannerConfig stPortBanConfig,
						 StBannerConfig stHostBanConfig, int iBantype) {
		this.gslbConf = stGslbConfig;
		ipv6First = bIpv6First;
		closeGslb = bCloseGslb;
		dir = sztLongDir;
		procName = szProcName;
		appid = iAppId;
		ua = szUserAgent;
		os = iOs;
		clientVersion = szClientVersion;
		titanId = szTitanId;
		gslbUseBackUpHost = bUseBackupHost;
		this.stHttpDnsConfig = stHttpDnsConfig;
		this.ipBannerConfig = stIpBanConfig;
		this.portBannerConfig = stPortBanConfig;
		this.hostBannerConfig = stHostBanConfig;
		this.hostBanType = iBantype;
	}

	/**
	 * This nested config and the ones below may be null. writeParcelable writes a null marker and
	 * readParcelable then returns null, so a null survives a round trip.
	 */
	public StGslbConfig gslbConf;
	public boolean ipv6First;
	public boolean closeGslb;
	public String dir;
	public String procName;
	public int    appid;
	public String ua;
	public int    os;
	public String clientVersion;
	public String titanId;
	public boolean gslbUseBackUpHost;
	public StHttpDnsConfig stHttpDnsConfig;
	public StBannerConfig ipBannerConfig;
	public StBannerConfig portBannerConfig;
	public StBannerConfig hostBannerConfig;
	public int hostBanType;

	/**
	 * Rebuilds an instance by reading fields in exactly the order writeToParcel wrote them. A
	 * mismatch shifts every later read, giving wrong values or an exception rather than a clear
	 * error.
	 */
	protected StNovaSetupConfig(Parcel in) {
		// Each nested read passes that class's own loader so readParcelable can find and create
		// the class.
		gslbConf = in.readParcelable(StGslbConfig.class.getClassLoader());
		// Booleans travel as one byte each, and any non-zero byte reads back as true.
		ipv6First = in.readByte() != 0;
		closeGslb = in.readByte() != 0;
		dir = in.readString();
		procName = in.readString();
		appid = in.readInt();
		ua = in.readString();
		os = in.readInt();
		clientVersion = in.readString();
		titanId = in.readString();
		gslbUseBackUpHost = in.readByte() != 0;
		stHttpDnsConfig = in.readParcelable(StHttpDnsConfig.class.getClassLoader());
		ipBannerConfig = in.readParcelable(StBannerConfig.class.getClassLoader());
		portBannerConfig = in.readParcelable(StBannerConfig.class.getClassLoader());
		hostBannerConfig = in.readParcelable(StBannerConfig.class.getClassLoader());
		hostBanType = in.readInt();
	}

	/**
	 * Android finds this public static field by the name CREATOR when unparceling, so the name and
	 * modifiers must stay.
	 */
	public static final Creator<StNovaSetupConfig> CREATOR = new Creator<StNovaSetupConfig>() {
		@Override
		public StNovaSetupConfig createFromParcel(Parcel in) {
			return new StNovaSetupConfig(in);
		}

		@Override
		public StNovaSetupConfig[] newArray(int size) {
			return new StNovaSetupConfig[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 reports that the written data holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Uses a getClass match rather than instanceof, so a subclass instance never equals a base
		// instance.
		if (o == null || getClass() != o.getClass())
			return false;

		StNovaSetupConfig that = (StNovaSetupConfig) o;

		// Primitives are checked first. Each nullable field below counts two nulls as equal and
		// one null against a non-null as a mismatch.
		if (closeGslb != that.closeGslb)
			return false;
		if (appid != that.appid)
			return false;
		if (os != that.os)
			return false;
		if (ipv6First != that.ipv6First)
			return false;
		if(gslbUseBackUpHost != that.gslbUseBackUpHost)
			return false;
		if (gslbConf != null ? !gslbConf.equals(that.gslbConf) : that.gslbConf != null)
			return false;

		if (dir != null ? !NullSafeOps.safeStringEquals(dir,that.dir) : that.dir != null)
			return false;

		if (procName != null ? !NullSafeOps.safeStringEquals(procName,that.procName) : that.procName != null)
			return false;
		if (ua != null ? !NullSafeOps.safeStringEquals(ua,that.ua) : that.ua != null)
			return false;
		if (clientVersion != null ? !NullSafeOps.safeStringEquals(clientVersion,that.clientVersion) : that.clientVersion != null)
			return false;

		if (titanId != null ? !NullSafeOps.safeStringEquals(titanId,that.titanId) : that.titanId != null)
			return false;
		if (ipBannerConfig != null ? !ipBannerConfig.equals(that.ipBannerConfig) : that.ipBannerConfig != null)
			return false;
		if (portBannerConfig != null ? !portBannerConfig.equals(that.portBannerConfig) : that.portBannerConfig != null)
			return false;
		if (hostBannerConfig != null ? !hostBannerConfig.equals(that.hostBannerConfig) : that.hostBannerConfig != null)
			return false;
		if (hostBanType != that.hostBanType)
			return false;
		return stHttpDnsConfig != null ? stHttpDnsConfig.equals(that.stHttpDnsConfig) : that.stHttpDnsConfig == null;
	}

	/**
	 * Folds the same sixteen fields as equals, in declaration order, using the multiply-by-31
	 * step. A null field adds 0, a boolean adds 1 or 0, and int arithmetic wraps on overflow. With
	 * every other field null, false or zero and hostBanType 2, the result is 2.
	 */
	@Override
	public int hashCode() {
		int result = gslbConf != null ? NullSafeOps.safeObjectHashCode(gslbConf) : 0;
		result = 31 * result + (ipv6First ? 1 : 0);
		result = 31 * result + (closeGslb ? 1 : 0);
		result = 31 * result + (dir != null ? NullSafeOps.safeStringHashCode(dir) : 0);
		result = 31 * result + (procName != null ? NullSafeOps.safeStringHashCode(procName) : 0);
		result = 31 * result + appid;
		result = 31 * result + (ua != null ? NullSafeOps.safeStringHashCode(ua) : 0);
		result = 31 * result + os;
		result = 31 * result + (clientVersion != null ? NullSafeOps.safeStringHashCode(clientVersion) : 0);
		result = 31 * result + (titanId != null ? NullSafeOps.safeStringHashCode(titanId) : 0);
		result = 31 * result + (gslbUseBackUpHost ? 1 : 0);
		result = 31 * result + (stHttpDnsConfig != null ? stHttpDnsConfig.hashCode() : 0);
		result = 31 * result + (ipBannerConfig != null ? NullSafeOps.safeObjectHashCode(ipBannerConfig) : 0);
		result = 31 * result + (portBannerConfig != null ? NullSafeOps.safeObjectHashCode(portBannerConfig) : 0);
		result = 31 * result + (hostBannerConfig != null ? NullSafeOps.safeObjectHashCode(hostBannerConfig) : 0);
		result = 31 * result + hostBanType;
		return result;
	}

	/**
	 * String fields appear in single quotes and nested configs through their own toString, and a
	 * null field prints as null. The text includes ua, titanId and dir, so they end up in any log
	 * it is passed to.
	 */
	@Override
	public String toString() {
		return new StringBuffer("StNovaSetupConfig{")
				.append("gslbConf=")
				.append(gslbConf)
				.append(", ipv6First=")
				.append(ipv6First)
				.append(", closeGslb=")
				.append(closeGslb)
				.append(", dir='")
				.append(dir)
				.append('\'')
				.append(", procName='")
				.append(procName)
				.append('\'')
				.append(", appid=")
				.append(appid)
				.append(", ua='")
				.append(ua)
				.append('\'')
				.append(", os=")
				.append(os)
				.append(", clientVersion='")
				.append(clientVersion)
				.append('\'')
				.append(", titanId='")
				.append(titanId)
				.append('\'')
				.append(", gslbUseBackUpHost=")
				.append(gslbUseBackUpHost)
				.append(", stHttpDnsConfig=")
				.append(stHttpDnsConfig)
				.append(", ipBannerConfig=")
				.append(ipBannerConfig)
				.append(", portBannerConfig=")
				.append(portBannerConfig)
				.append(", hostBannerConfig=")
				.append(hostBannerConfig)
				.append(", hostBanType=")
				.append(hostBanType)
				.append('}')
				.toString();
	}

	/**
	 * Writes fields in the order the Parcel constructor reads them, so a new field must go at the
	 * same position in both methods. flags is passed unchanged to each nested writeParcelable.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(gslbConf, flags);
		dest.writeByte((byte) (ipv6First ? 1 : 0));
		dest.writeByte((byte) (closeGslb ? 1 : 0));
		dest.writeString(dir);
		dest.writeString(procName);
		dest.writeInt(appid);
		dest.writeString(ua);
		dest.writeInt(os);
		dest.writeString(clientVersion);
		dest.writeString(titanId);
		dest.writeByte((byte) (gslbUseBackUpHost ? 1 : 0));
		dest.writeParcelable(stHttpDnsConfig, flags);
		dest.writeParcelable(ipBannerConfig, flags);
		dest.writeParcelable(portBannerConfig, flags);
		dest.writeParcelable(hostBannerConfig, flags);
		dest.writeInt(hostBanType);
	}
}
