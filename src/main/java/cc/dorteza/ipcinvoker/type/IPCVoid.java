/*
 * Parcelable with no state that writes nothing to a Parcel and reads nothing back, with a shared
 * instance available from getInstance().
 */
package cc.dorteza.ipcinvoker.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This type is used to represent no return value for IPC call
 */
public class IPCVoid implements Parcelable {

    private static final IPCVoid instance = new IPCVoid();

    public static IPCVoid getInstance() {
        return instance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Creator<IPCVoid> CREATOR = new Creator<IPCVoid>() {

        @Override
        public IPCVoid createFromParcel(Parcel source) {
            return createVoid(source);
        }

        @Override
        public IPCVoid[] newArray(int size) {
            return newVoidArray(size);
        }

        // Reads nothing from the parcel and returns a new object, so an unparceled value is never
        // the same reference as getInstance().
        public IPCVoid createVoid(Parcel in) {
            return new IPCVoid();
        }

        public IPCVoid[] newVoidArray(int size) {
            return new IPCVoid[size];
        }

    };
}
