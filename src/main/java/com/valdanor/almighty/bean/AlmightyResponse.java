package com.valdanor.almighty.bean;

import android.os.Parcel;

/**
 * Result of an almighty call: a code (0 for success), a message and the data. Subclasses that
 * cross processes (AlmightyStringResponse) write code and message through writeToParcel and then
 * their own data.
 */
public class AlmightyResponse<T> {
    public static final int SUCCESS = 0;

    protected int code;
    protected String msg;
    protected T data;

    public AlmightyResponse() {
    }

    public AlmightyResponse(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    protected AlmightyResponse(Parcel parcel) {
        this.code = parcel.readInt();
        this.msg = parcel.readString();
    }

    public static <T> AlmightyResponse<T> success(T data) {
        return new AlmightyResponse<>(SUCCESS, "", data);
    }

    public static <T> AlmightyResponse<T> error(int code, String msg) {
        return new AlmightyResponse<>(code, msg, null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(code);
        parcel.writeString(msg);
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "AlmightyResponse{code=" + code + ", msg='" + msg + "', data=" + data + '}';
    }
}
