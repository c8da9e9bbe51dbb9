/*
 * Holds one decode result (a barcode string, a codetype string and an int length) and moves it
 * through an Android Parcel. The Parcel constructor must read the fields in the same order
 * writeToParcel writes them: two strings, then an int.
 */
package com.brivavio.scanner;

import android.os.Parcel;
import android.os.Parcelable;

public class DecodeInfoParcel implements Parcelable {
    public String barcode;
    public String codetype;
    public int length;

    protected DecodeInfoParcel(Parcel in) {
        barcode = in.readString();
        codetype = in.readString();
        length = in.readInt();
    }

    public static final Creator<DecodeInfoParcel> CREATOR = new Creator<DecodeInfoParcel>() {
        @Override
        public DecodeInfoParcel createFromParcel(Parcel in) {
            return new DecodeInfoParcel(in);
        }

        @Override
        public DecodeInfoParcel[] newArray(int size) {
            return new DecodeInfoParcel[size];
        }
    };

    public DecodeInfoParcel() {

    }

    /**
     * Any new field must be written here at the same position it is read in the Parcel
     * constructor, or every later field is read from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(barcode);
        dest.writeString(codetype);
        dest.writeInt(length);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
