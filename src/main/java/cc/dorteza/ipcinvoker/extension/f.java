package cc.dorteza.ipcinvoker.extension;

import android.os.Parcel;

/**
 * A value that writes itself into a parcel and reads itself back (in the same order), so that it
 * can travel as IPC data without being a Parcelable.
 */
public interface f {

    void writeToParcel(Parcel dest);

    void readFromParcel(Parcel source);
}
