/*
 * Carries the result of a network API call between processes as a Parcelable. It holds the status
 * code, headers, optional long-link timing details, experiment JSON, gzip and validity flags, the
 * body length and the body. A Builder collects the values: its bodyBytes setter records the
 * length, and withIPCBuffer can then move the body into an IPCBuffer named after the request path.
 * writeToParcel and the Parcel constructor mirror each other field by field, with a flag byte
 * choosing between the buffer and a raw byte array, and getBodyBytes returns whichever one holds
 * the body.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdanor.basiccomponent.titan.TitanExperimentManager;
import com.valdanor.basiccomponent.titan.util.UrlUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.IPCBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public final class TitanApiResponse implements Parcelable {
    private static final String TAG = "TitanApiResponse";
    final TitanDetailModel titanDetailModel;
    final int code;
    final String networkOptExpModelJson;
    final HashMap<String, ArrayList<String>> headers;
    boolean isGizpCompressed = false; // 标识包体是否压缩
    boolean isValidResp = true;
    /**
     * Comes from the builder's bodyBytes setter and survives withIPCBuffer clearing bodyBytes, so
     * it still reports the original body size.
     */
    int bytesLength; // 包大小
    byte[] bodyBytes;
    boolean isUseIPCBuffer; // 是否使用IPCBuffer
    IPCBuffer ipcBuffer;


    /**
     * The headers map is shared with the builder, so removeHeader on that builder after build
     * changes this response too.
     */
    TitanApiResponse(Builder builder) {
        this.titanDetailModel = builder.titanDetailModel;
        this.code = builder.code;
        this.networkOptExpModelJson = builder.networkOptExpModelJson;
        this.headers = builder.headers;
        this.isGizpCompressed = builder.isGizpCompressed;
        this.isValidResp = builder.isValidResp;
        this.bytesLength = builder.bytesLength;
        this.bodyBytes = builder.bodyBytes;
        this.ipcBuffer = builder.ipcBuffer;
        this.isUseIPCBuffer = builder.useIPCBuffer;
    }

    /**
     * Mirrors writeToParcel field for field; unlike the request, the length int is kept in
     * bytesLength rather than discarded.
     */
    protected TitanApiResponse(Parcel in) {
        titanDetailModel = in.readParcelable(TitanDetailModel.class.getClassLoader());
        code = in.readInt();
        networkOptExpModelJson = in.readString();
        headers = in.readHashMap(HashMap.class.getClassLoader());
        isGizpCompressed = in.readByte() != 0;
        isValidResp = in.readByte() != 0;
        bytesLength = in.readInt();
        isUseIPCBuffer = in.readByte() != 0;
        if (isUseIPCBuffer) {
            ipcBuffer = in.readParcelable(IPCBuffer.class.getClassLoader());
        } else {
            bodyBytes = in.createByteArray();
        }
    }

    /**
     * @return TitanDetailModel
     */
    @Nullable
    public TitanDetailModel getTitanDetailModel() {
        return titanDetailModel;
    }

    public int code() {
        return code;
    }

    /**
     * Is successful flag
     *
     * @return successful flag, 200 <= code <= 299
     */
    public boolean isSuccessful() {
        // For example, 204 counts as success, while 300 and the builder default of -1 do not.
        return code >= 200 && code < 300;
    }

    /**
     * @return response code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return NetworkOptExpModelJson
     */
    @NonNull
    public String getNetworkOptExpModelJson() {
        return networkOptExpModelJson;
    }

    /**
     * @return headers
     */
    @NonNull
    public HashMap<String, ArrayList<String>> getHeaders() {
        return headers;
    }


    @Nullable
    public byte[] getBodyBytes() {
        // A buffer-backed response has bodyBytes null, so the buffer is the only copy; with the
        // flag set but no buffer, this falls back to bodyBytes.
        if (isUseIPCBuffer && ipcBuffer != null) {
            // 使用IPCBuffer时，从ipcBuffer中获取数据
            return ipcBuffer.getBytes();
        } else {
            return bodyBytes;
        }
    }


    /**
     * with builder
     *
     * @return builder
     */
    @NonNull
    public static Builder with() {
        return new Builder();
    }



    @NonNull
    @Override
    public String toString() {
        return "TitanApiResponse{" +
                "code=" + code +
                '}';
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // writeParcelable accepts a null detail model, and the reading side then gets null back.
        dest.writeParcelable(titanDetailModel, flags);
        dest.writeInt(code);
        dest.writeString(networkOptExpModelJson);
        dest.writeMap(headers);
        dest.writeByte((byte) (isGizpCompressed ? 1 : 0));
        dest.writeByte((byte) (isValidResp ? 1 : 0));
        dest.writeInt(bytesLength);
        dest.writeByte((byte) (isUseIPCBuffer ? 1 : 0));
        if (isUseIPCBuffer) {
            dest.writeParcelable(ipcBuffer, flags);
        } else {
            dest.writeByteArray(bodyBytes);
        }
    }

    public static final Creator<TitanApiResponse> CREATOR = new Creator<TitanApiResponse>() {
        @NonNull
        @Override
        public TitanApiResponse createFromParcel(Parcel in) {
            return new TitanApiResponse(in);
        }

        @NonNull
        @Override
        public TitanApiResponse[] newArray(int size) {
            return new TitanApiResponse[size];
        }
    };

    public static class Builder {
        TitanDetailModel titanDetailModel;
        /**
         * A code of -1 stays in place if code() is never called, so such a response is not
         * successful.
         */
        int code = -1;
        HashMap<String, ArrayList<String>> headers;
        boolean isGizpCompressed = false; // 标识包体是否压缩
        boolean isValidResp = true; // 标识是否有效结果
        int bytesLength; // 包大小
        byte[] bodyBytes;
        String networkOptExpModelJson;
        IPCBuffer ipcBuffer;
        boolean useIPCBuffer = false;

        /**
         * titanDetailModel, bodyBytes and ipcBuffer start null and bytesLength starts at 0.
         */
        public Builder() {
            this.headers = new HashMap<>();
            this.networkOptExpModelJson = "";
        }

        /**
         * Unlike the request builder's copy constructor, this copies the buffer state as it is, so
         * a buffer-backed response stays buffer-backed; headers are shared by reference.
         */
        Builder(TitanApiResponse response) {
            this.titanDetailModel = response.titanDetailModel;
            this.code = response.code;
            this.networkOptExpModelJson = response.networkOptExpModelJson;
            this.headers = response.headers;
            this.isGizpCompressed = response.isGizpCompressed;
            this.isValidResp = response.isValidResp;
            this.bytesLength = response.bytesLength;
            this.bodyBytes = response.bodyBytes;
            this.ipcBuffer = response.ipcBuffer;
            this.useIPCBuffer = response.isUseIPCBuffer;
        }

        /**
         * set TitanDetailModel
         *
         * @param titanDetailModel titanDetailModel
         * @return builder
         */
        @NonNull
        public Builder titanDetailModel(@Nullable TitanDetailModel titanDetailModel) {
            this.titanDetailModel = titanDetailModel;
            return this;
        }

        /**
         * set response code
         *
         * @param code response code
         * @return builder
         */
        @NonNull
        public Builder code(int code) {
            this.code = code;
            return this;
        }

        /**
         * set response headers
         *
         * @param headers headers
         * @return builder
         */
        @NonNull
        public Builder headers(@NonNull HashMap<String, ArrayList<String>> headers) {
            // Despite the annotation, null is tolerated and keeps the current headers. Otherwise
            // the map is replaced by a copy that drops empty keys and null lists, with each list
            // copied.
            if (headers != null) {
                HashMap<String, ArrayList<String>> headerMaps = new HashMap<>();
                for (String key : headers.keySet()) {
                    if (TextUtils.isEmpty(key) || NullSafeOps.safeHashMapGet(headers, key) == null) {
                        continue;
                    }
                    NullSafeOps.safeHashMapPut(headerMaps, key, new ArrayList<>((Collection<String>) NullSafeOps.safeHashMapGet(headers, key)));
                }
                this.headers = headerMaps;
            }

            return this;
        }

        /**
         * Remove a key's headers
         *
         * @param key key of header
         * @return builder
         */
        @NonNull
        public Builder removeHeader(@NonNull String key) {
            // Changes the map in place, which is the same map held by any response already built
            // from this builder.
            this.headers.remove(key);
            return this;
        }


        /**
         * set isGzipCompressed
         *
         * @param isGizpCompressed is Gizp Compressed
         * @return builder
         */
        @NonNull
        public Builder isGizpCompressed(boolean isGizpCompressed) {
            this.isGizpCompressed = isGizpCompressed;
            return this;
        }

        /**
         * set isValidResp
         *
         * @param isValidResp result is valid or not
         * @return builder
         */
        @NonNull
        public Builder isValidResp(boolean isValidResp) {
            this.isValidResp = isValidResp;
            return this;
        }

        /**
         * set NetworkOptExpModelJson
         *
         * @param expModelJson A/B test ExpModelJson
         * @return builder
         */
        @NonNull
        public Builder networkOptExpModelJson(@NonNull String expModelJson) {
            this.networkOptExpModelJson = expModelJson;
            return this;
        }

        /**
         * set bodyBytes
         *
         * @param bodyBytes bodyBytes
         * @return builder
         */
        @NonNull
        public Builder bodyBytes(@Nullable byte[] bodyBytes) {
            // bytesLength follows the array, so null gives 0. A zero-length array stays non-null
            // here, unlike the request builder, which turns it into null.
            this.bodyBytes = bodyBytes;
            if (bodyBytes != null) {
                this.bytesLength = this.bodyBytes.length;
            } else {
                this.bytesLength = 0;
            }

            return this;
        }



        /**
         * 使用IPCBuffer
         *
         * @param url 请求地址
         * @return builder
         */
        public Builder withIPCBuffer(String url) {
            // Needs bodyBytes set first and url non-null (an empty url is not rejected); the name
            // is built like the request's, so "/api/user/info" gives "resp_api_user_info".
            if (bodyBytes != null && url != null) {
                String path = UrlUtils.getPathFromUrl(url);
                if (path != null) {
                    path = path.replaceFirst("/", "").replaceAll("/", "_");
                } else {
                    path = "";
                }
                ipcBuffer = new IPCBuffer("resp_" + path, bodyBytes, TitanExperimentManager.getIPCBufferThresholdValue());
                useIPCBuffer = true;
                // 使用IPCBuffer传递时，不再保留bodyBytes
                bodyBytes = null;
            }
            return this;
        }

        /**
         * @return builder
         */
        @NonNull
        public TitanApiResponse build() {
            // No field is checked here; an unset code stays -1.
            return new TitanApiResponse(this);
        }
    }
}
