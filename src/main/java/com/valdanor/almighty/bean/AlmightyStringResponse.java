/*
 * String-payload response, parcelled as whatever AlmightyResponse writes, followed by the data
 * string.
 */
package com.valdanor.almighty.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AlmightyStringResponse extends AlmightyResponse<String> implements Parcelable {
    /**
     * Creator that rebuilds instances through the protected Parcel constructor; newArray returns a
     * null-filled array of the requested size.
     */
    public static final Parcelable.Creator<AlmightyStringResponse> CREATOR = new Parcelable.Creator<AlmightyStringResponse>() {

        @Override
        public AlmightyStringResponse createFromParcel(Parcel parcel) {
            return readResponse(parcel);
        }

        @Override
        public AlmightyStringResponse[] newArray(int size) {
            return newResponseArray(size);
        }

        public AlmightyStringResponse readResponse(Parcel parcel) {
            return new AlmightyStringResponse(parcel);
        }

        public AlmightyStringResponse[] newResponseArray(int size) {
            return new AlmightyStringResponse[size];
        }
    };

    public AlmightyStringResponse() {
    }

    /**
     * Reads the superclass fields first and the string last, mirroring writeToParcel; changing
     * either order desynchronizes every later read.
     */
    protected AlmightyStringResponse(Parcel parcel) {
        super(parcel);
        this.data = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.data);
    }
}
