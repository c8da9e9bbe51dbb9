/*
 * Immutable outcome record of a component processing step, holding a process type, an error code,
 * download info, a DownloadSnapshot of the downloader response, a component id derived from the
 * info, a timestamp and free text. The static factories fix the process type: 1 for info state, 2
 * for download state and 3 for the final-state family. Every factory stamps the current time.
 * copyWithCode reuses an earlier result's info and snapshot under a new type, code and text. The
 * record is Parcelable, and its write and read orders must stay in step.
 */
package com.valdanor.pinduoduo.arch.vita.inner.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;

public class ProcessResult implements Parcelable {
    public final int processType;
    public final int errorCode;
    public final CompDownloadInfo downloadInfo;
    public final DownloadSnapshot snapshot;
    public final String compId;
    public final long resultTime;
    public final String extraInfo;

    /**
     * Converts the response to a snapshot at once, so a null response gives the -1/empty snapshot
     * rather than a null field.
     */
    public ProcessResult(int processType, int errorCode, CompDownloadInfo downloadInfo,
        DownloadResponse downloadResponse, long resultTime, String extraInfo) {
        this(processType, errorCode, downloadInfo, DownloadSnapshot.fromDownloader(downloadResponse),
            resultTime, extraInfo);
    }

    public ProcessResult(int processType, int errorCode, CompDownloadInfo downloadInfo,
        DownloadSnapshot snapshot, long resultTime,
        String extraInfo) {
        this.processType = processType;
        this.errorCode = errorCode;
        this.downloadInfo = downloadInfo;
        this.resultTime = resultTime;
        this.extraInfo = extraInfo;
        // compId is null when downloadInfo or its remoteInfo is null. It is always derived here,
        // never passed in.
        compId = downloadInfo != null && downloadInfo.remoteInfo != null ? downloadInfo.remoteInfo.componentId : null;
        this.snapshot = snapshot;
    }

    /**
     * compId is read back exactly as it was written, not rederived from downloadInfo. A null
     * snapshot in the parcel is replaced by the -1/empty snapshot, so snapshot is non-null after
     * unparceling.
     */
    protected ProcessResult(Parcel in) {
        this.processType = in.readInt();
        this.errorCode = in.readInt();
        this.downloadInfo = in.readParcelable(CompDownloadInfo.class.getClassLoader());
        DownloadSnapshot snapshot = in.readParcelable(DownloadSnapshot.class.getClassLoader());
        if (snapshot != null) {
            this.snapshot = snapshot;
        } else {
            this.snapshot = DownloadSnapshot.fromDownloader(null);
        }
        this.compId = in.readString();
        this.resultTime = in.readLong();
        this.extraInfo = in.readString();
    }

    public static ProcessResult createInfoState(int errorCode, String extraInfo,
        CompDownloadInfo downloadInfo) {
        // Type 1 with no downloader response, so the snapshot holds -1 codes and empty strings.
        return create(1, errorCode, extraInfo, downloadInfo, null);
    }

    public static ProcessResult createDownloadState(int errorCode, String extraInfo,
        CompDownloadInfo downloadInfo, DownloadResponse downloadResponse) {
        return create(2, errorCode, extraInfo, downloadInfo, downloadResponse);
    }

    /**
     * createBasic and createInfoOnly both go through createFinal with a null response. createBasic
     * also passes null info, so its compId is null.
     */
    public static ProcessResult createBasic(int errorCode, String extraInfo) {
        return createFinal(errorCode, extraInfo, null, null);
    }

    public static ProcessResult createInfoOnly(int errorCode, String extraInfo,
        CompDownloadInfo downloadInfo) {
        return createFinal(errorCode, extraInfo, downloadInfo, null);
    }

    public static ProcessResult createFinal(int errorCode, String extraInfo,
        CompDownloadInfo downloadInfo, DownloadResponse downloadResponse) {
        return create(3, errorCode, extraInfo, downloadInfo, downloadResponse);
    }

    /**
     * Always uses type 3. The original errorCode and extraInfo are replaced, not merged.
     */
    public static ProcessResult copyOf(int errorCode, String extraInfo, ProcessResult result) {
        return copyWithCode(3, errorCode, extraInfo, result);
    }

    /**
     * Keeps the earlier result's downloadInfo and snapshot but takes a fresh timestamp. result is
     * dereferenced directly, so it must be non-null.
     */
    public static ProcessResult copyWithCode(int processType, int errorCode, String extraInfo, ProcessResult result) {
        return new ProcessResult(processType, errorCode, result.downloadInfo, result.snapshot,
            System.currentTimeMillis(), extraInfo);
    }

    public static ProcessResult create(int processType, int errorCode, String extraInfo,
        CompDownloadInfo downloadInfo, DownloadResponse downloadResponse) {
        return new ProcessResult(processType, errorCode, downloadInfo, downloadResponse,
            System.currentTimeMillis(), extraInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves out downloadInfo and snapshot, so logs show only the scalar fields and compId.
     */
    @Override
    public String toString() {
        return "VitaProcessResult{" +
            "innerProcessType=" + processType +
            ", errorCode=" + errorCode +
            ", resultTime=" + resultTime +
            ", extraInfo='" + extraInfo + '\'' +
            ", compId='" + compId + '\'' +
            '}';
    }

    /**
     * Must match the Parcel constructor's order: two ints, info, snapshot, compId, a long, then
     * the extra string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.processType);
        dest.writeInt(this.errorCode);
        dest.writeParcelable(this.downloadInfo, flags);
        dest.writeParcelable(this.snapshot, flags);
        dest.writeString(this.compId);
        dest.writeLong(this.resultTime);
        dest.writeString(this.extraInfo);
    }

    public static final Creator<ProcessResult> CREATOR = new Creator<ProcessResult>() {
        @Override
        public ProcessResult createFromParcel(Parcel source) {
            return new ProcessResult(source);
        }

        @Override
        public ProcessResult[] newArray(int size) {
            return new ProcessResult[size];
        }
    };
}
