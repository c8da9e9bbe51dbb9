/*
 * Parcelable image reference with type, local path, remote uri, id and size. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them (int, string, string,
 * long, serializable), so both must change together. downloading is not written, so after a parcel
 * round trip it is false. Equality and hash depend only on localPath.
 */
package com.valdanor.pinduoduo.entity.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class Photo implements Parcelable {

    protected int type;
    protected String localPath;
    protected String uri;
    private long id;
    protected boolean downloading;
    protected ImageSize size;


    protected Photo(Parcel in) {
        type = in.readInt();
        localPath = in.readString();
        uri = in.readString();
        id = in.readLong();
        // readSerializable returns Object, so the cast is needed; a null size written out reads
        // back as null.
        size = (ImageSize) in.readSerializable();
    }

    public Photo() {
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor field for field, or reads shift onto the wrong
        // types.
        dest.writeInt(type);
        dest.writeString(localPath);
        dest.writeString(uri);
        dest.writeLong(id);
        dest.writeSerializable(size);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match; two photos with the same local path are equal even when uri or id
        // differ, and two null paths are equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Photo photo = (Photo) o;

        return localPath != null ? localPath.equals(photo.localPath) : photo.localPath == null;
    }

    @Override
    public int hashCode() {
        return localPath != null ? localPath.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Prints only uri, id and downloading; localPath, type and size are left out.
        return "{" + "uri='" + uri + '\'' +
                ", id=" + id +
                ", downloading=" + downloading + '}';
    }
}
