/*
 * Captures the error code, response code, id, saved file path and URL of a downloader response in
 * immutable fields, so they can cross processes as a Parcelable without the response object
 * itself. fromDownloader builds a snapshot from a response. writeToParcel and the Parcel
 * constructor, reached through CREATOR, carry the same five fields in the same order.
 */
package com.valdanor.pinduoduo.arch.vita.inner.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;

public class DownloadSnapshot implements Parcelable {
    public final int typeCode;
    public final int resultCode;
    public final String name;
    public final String path;
    public final String checksum;

    /**
     * A null response yields -1, -1 and three empty strings. Otherwise the error code goes to
     * typeCode, the response code to resultCode, the id to name, the file save path to path and
     * the URL to checksum.
     */
    public static DownloadSnapshot fromDownloader(DownloadResponse dlr) {
        int errorCode = -1;
        int responseCode = -1;
        String id = "";
        String url = "";
        String filePath = "";
        if (dlr != null) {
            errorCode = dlr.getErrorCode();
            responseCode = dlr.getResponseCode();
            id = dlr.getId();
            url = dlr.getUrl();
            filePath = dlr.getFileSavePath();
        }
        return new DownloadSnapshot(errorCode, responseCode, id, filePath, url);
    }

    public DownloadSnapshot(final int typeCode, final int resultCode, final String downloadId,
        final String path, final String checksum) {
        this.typeCode = typeCode;
        this.resultCode = resultCode;
        this.name = downloadId;
        this.path = path;
        this.checksum = checksum;
    }

    /**
     * Reads in exactly the order writeToParcel writes: two ints, then three strings. Changing one
     * order without the other scrambles every field.
     */
    protected DownloadSnapshot(Parcel in) {
        this.typeCode = in.readInt();
        this.resultCode = in.readInt();
        this.name = in.readString();
        this.path = in.readString();
        this.checksum = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.typeCode);
        dest.writeInt(this.resultCode);
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeString(this.checksum);
    }

    public static final Creator<DownloadSnapshot> CREATOR = new Creator<DownloadSnapshot>() {
        @Override
        public DownloadSnapshot createFromParcel(Parcel source) {
            return new DownloadSnapshot(source);
        }

        @Override
        public DownloadSnapshot[] newArray(int size) {
            return new DownloadSnapshot[size];
        }
    };
}
