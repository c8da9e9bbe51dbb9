/*
 * Carries the state and timings of one component download, pairing the remote component info with
 * the local version. It can cross process boundaries as a Parcelable or be written as
 * Serializable. The Parcel constructor and writeToParcel form a single format: every field they
 * handle is written and read in the same order, so the two must always change together.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;

import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

import java.io.Serializable;

public class CompDownloadInfo implements Parcelable, Serializable {

    private static final long serialVersionUID = -740420783211091287L;

    /**
     * Parceled as two strings, first then second; both start empty rather than null.
     */
    public Pair<String, String> downloadingMeta = Pair.create("", "");
    public long startTime;
    public RemoteComponentInfo remoteInfo;
    public String localVersion;
    public boolean isDegrade = false;
    public boolean downloadImmediately = false;
    /**
     * Starts at 2 for every new instance; the value is parceled as an int.
     */
    public int downloadPriority = 2;
    public float downloadSize = 0;
    public long downloadTime = 0;
    public String downloadUrl;
    public long decryptTime = 0;
    public long decompressTime = 0;
    public long patchTime = 0;
    public long patchUpgradeTime = 0;
    public boolean isSupportZipDiff = false;
    public boolean isZipDiffPackage = false;
    public boolean isFrag;
    public long verifySignSize;
    public long verifySignTime;
    public boolean verifySignResult;
    public String reWritedHost;
    public String zipDiffFiles = "";
    public long downloadNetTime = 0;
    public boolean downloadIsJumpSuspend = false;
    public boolean downloadIsBgSuspend = false;

    public CompDownloadInfo(RemoteComponentInfo remoteInfo, String localVersion) {
        this.remoteInfo = remoteInfo;
        this.localVersion = localVersion;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Adding a field to one method but
     * not at the same position in the other shifts every later read, so the following fields come
     * back with wrong values.
     */
    protected CompDownloadInfo(Parcel in) {
        downloadingMeta = Pair.create(in.readString(), in.readString());
        startTime = in.readLong();
        remoteInfo = in.readParcelable(RemoteComponentInfo.class.getClassLoader());
        localVersion = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        isDegrade = in.readByte() != 0;
        downloadImmediately = in.readByte() != 0;
        downloadPriority = in.readInt();
        downloadSize = in.readFloat();
        downloadTime = in.readLong();
        downloadUrl = in.readString();
        decryptTime = in.readLong();
        decompressTime = in.readLong();
        patchTime = in.readLong();
        patchUpgradeTime = in.readLong();
        isSupportZipDiff = in.readByte() != 0;
        isZipDiffPackage = in.readByte() != 0;
        // zipDiffFiles sits between the zip-diff flags and isFrag in both methods, not where it is
        // declared among the fields.
        zipDiffFiles = in.readString();
        isFrag = in.readByte() != 0;
        verifySignSize = in.readLong();
        verifySignTime = in.readLong();
        verifySignResult = in.readByte() != 0;
        downloadNetTime = in.readLong();
        downloadIsJumpSuspend = in.readByte() != 0;
        downloadIsBgSuspend = in.readByte() != 0;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(downloadingMeta.first);
        dest.writeString(downloadingMeta.second);
        dest.writeLong(startTime);
        // The remote info is written as a nested Parcelable with the same flags and read back with
        // its own class loader.
        dest.writeParcelable(remoteInfo, flags);
        dest.writeString(localVersion);
        dest.writeByte((byte) (isDegrade ? 1 : 0));
        dest.writeByte((byte) (downloadImmediately ? 1 : 0));
        dest.writeInt(downloadPriority);
        dest.writeFloat(downloadSize);
        dest.writeLong(downloadTime);
        dest.writeString(downloadUrl);
        dest.writeLong(decryptTime);
        dest.writeLong(decompressTime);
        dest.writeLong(patchTime);
        dest.writeLong(patchUpgradeTime);
        dest.writeByte((byte) (isSupportZipDiff ? 1 : 0));
        dest.writeByte((byte) (isZipDiffPackage ? 1 : 0));
        dest.writeString(zipDiffFiles);
        dest.writeByte((byte) (isFrag ? 1 : 0));
        dest.writeLong(verifySignSize);
        dest.writeLong(verifySignTime);
        dest.writeByte((byte) (verifySignResult ? 1 : 0));
        dest.writeLong(downloadNetTime);
        dest.writeByte((byte) (downloadIsJumpSuspend ? 1 : 0));
        dest.writeByte((byte) (downloadIsBgSuspend ? 1 : 0));
    }

    /**
     * Required by Parcelable; rebuilds instances through the protected Parcel constructor and
     * allocates typed arrays.
     */
    public static final Creator<CompDownloadInfo> CREATOR = new Creator<CompDownloadInfo>() {
        @Override
        public CompDownloadInfo createFromParcel(Parcel in) {
            return new CompDownloadInfo(in);
        }

        @Override
        public CompDownloadInfo[] newArray(int size) {
            return new CompDownloadInfo[size];
        }
    };
}
