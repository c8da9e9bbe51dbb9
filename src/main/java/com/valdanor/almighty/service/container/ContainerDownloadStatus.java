/*
 * Download progress snapshot sent through a Parcel: the completed and total counts as ints, then
 * speed and progress as floats, in that fixed order on both write and read.
 */
package com.valdanor.almighty.service.container;

import android.os.Parcel;
import android.os.Parcelable;

public class ContainerDownloadStatus implements Parcelable {
    /**
     * Callers set these public fields directly. Nothing here derives progress from completed and
     * total, so the writer must keep them consistent.
     */
    public int completed;
    public int total;
    public float speed;
    public float progress;

    public ContainerDownloadStatus() {
    }

    protected ContainerDownloadStatus(Parcel in) {
        this.completed = in.readInt();
        this.total = in.readInt();
        this.speed = in.readFloat();
        this.progress = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.completed);
        dest.writeInt(this.total);
        dest.writeFloat(this.speed);
        dest.writeFloat(this.progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContainerDownloadStatus> CREATOR = new Creator<ContainerDownloadStatus>() {
        @Override
        public ContainerDownloadStatus createFromParcel(Parcel source) {
            return new ContainerDownloadStatus(source);
        }

        @Override
        public ContainerDownloadStatus[] newArray(int size) {
            return new ContainerDownloadStatus[size];
        }
    };
}
