/*
 * Parcelable envelope holding a ContainerCode, a message and a Parcelable payload. writeToParcel
 * emits the code value, then the message, then the payload, and the Parcel constructor reads them
 * back in exactly that order, so the two must change together.
 */
package com.valdanor.almighty.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdanor.almighty.container.ContainerCode;
import com.valdanor.core.log.Logger;

public class AlmightyContainerResponse<T extends Parcelable> implements Parcelable {
    /**
     * Raw-typed creator whose overrides delegate to readResponse and newResponseArray; newArray
     * yields an array of nulls.
     */
    public static final Parcelable.Creator<AlmightyContainerResponse> CREATOR = new Parcelable.Creator<AlmightyContainerResponse>() {

        @Override
        public AlmightyContainerResponse createFromParcel(Parcel parcel) {
            return readResponse(parcel);
        }

        @Override
        public AlmightyContainerResponse[] newArray(int size) {
            return newResponseArray(size);
        }

        public AlmightyContainerResponse readResponse(Parcel parcel) {
            return new AlmightyContainerResponse(parcel);
        }

        public AlmightyContainerResponse[] newResponseArray(int size) {
            return new AlmightyContainerResponse[size];
        }
    };
    protected final ContainerCode code;
    protected T data;
    protected final String msg;

    protected AlmightyContainerResponse(Parcel parcel) {
        this.code = ContainerCode.fromValue(parcel.readInt());
        this.msg = parcel.readString();
        try {
            // Resolves the payload class with this class's loader; any exception is logged and
            // leaves data null instead of failing the whole read.
            this.data = (T) parcel.readParcelable(getClass().getClassLoader());
        } catch (Exception e) {
            Logger.d("Almighty.AlmightyContainerResponse", "readParcelable", e);
            this.data = null;
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.code.getValue());
        parcel.writeString(this.msg);
        // writeParcelable records the payload's class name so readParcelable can rebuild it; a
        // null payload is written as null and reads back as null.
        parcel.writeParcelable(this.data, flags);
    }

    public String toString() {
        return "AlmightyContainerResponse{code=" + this.code + ", msg='" + this.msg + "', data=" + this.data + '}';
    }
}
