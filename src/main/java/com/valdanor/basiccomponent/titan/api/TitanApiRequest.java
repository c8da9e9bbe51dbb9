/*
 * Describes one network API call that can be passed between Android processes as a Parcelable. It
 * holds the URL, method, headers, optional body, experiment JSON, shard routing fields, a preload
 * list and a flag to wait for the long link. A caller fills a Builder through chained setters,
 * optionally calls withIPCBuffer once the URL and body are set, then calls build, which copies the
 * builder's fields into the request. writeToParcel and the Parcel constructor must handle fields
 * in the same order. The body travels either as a raw byte array or inside an IPCBuffer, chosen by
 * a flag byte, and getBodyBytes hides that choice from readers.
 */
package com.valdanor.basiccomponent.titan.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdanor.basiccomponent.titan.TitanExperimentManager;
import com.valdanor.basiccomponent.titan.util.UrlUtils;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.IPCBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TitanApiRequest implements Parcelable {
    private static final String TAG = "TitanApiRequest";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String OCTET_STREAM = "application/octet-stream";
    final String url;
    final String method;
    final String sourceProcess;
    final boolean waitLongLink;
    final HashMap<String, ArrayList<String>> headers;
    final String networkOptExpModelJson;
    final String shardKey; // 分库分表key
    final String shardValue; // Request value
    final String shardBizUnit; // Biz_unit
    final ArrayList<String> preLoadBizList;
    final boolean isUseIPCBuffer; // 是否使用IPCBuffer
    /**
     * Set only when isUseIPCBuffer is true; the builder then leaves bodyBytes null, so the body
     * must be read through getBodyBytes rather than the field.
     */
    IPCBuffer ipcBuffer;
    byte[] bodyBytes;

    /**
     * The headers map and preload list are shared with the builder, not copied. A removeHeader
     * call on the same builder after build therefore also changes the headers of a request already
     * built.
     */
    TitanApiRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.sourceProcess = builder.sourceProcess;
        this.networkOptExpModelJson = builder.networkOptExpModelJson;
        this.headers = builder.headers;
        this.bodyBytes = builder.bodyBytes;
        this.waitLongLink = builder.waitLongLink;
        this.shardKey = builder.shardKey;
        this.shardValue = builder.shardValue;
        this.shardBizUnit = builder.shardBizUnit;
        this.preLoadBizList = builder.preLoadBizList;
        this.isUseIPCBuffer = builder.useIPCBuffer;
        this.ipcBuffer = builder.ipcBuffer;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; moving one read without its
     * matching write shifts every later field.
     */
    protected TitanApiRequest(Parcel in) {
        url = in.readString();
        method = in.readString();
        sourceProcess = in.readString();
        networkOptExpModelJson = in.readString();
        shardKey = in.readString();
        shardValue = in.readString();
        shardBizUnit = in.readString();
        preLoadBizList = in.createStringArrayList();
        waitLongLink = in.readInt() == 1;
        headers = in.readHashMap(HashMap.class.getClassLoader());
        // body length, not needed when reading
        in.readInt();
        // This flag byte decides whether the next item is an IPCBuffer parcelable or a byte array,
        // so it must stay between the length int and the body.
        isUseIPCBuffer = in.readByte() != 0;
        if (isUseIPCBuffer) {
            ipcBuffer = in.readParcelable(IPCBuffer.class.getClassLoader());
        } else {
            bodyBytes = in.createByteArray();
        }
    }

    /**
     * get url
     *
     * @return url
     */
    @NonNull
    public String getUrl() {
        return url;
    }

    /**
     * @return method
     */
    @NonNull
    public String getMethod() {
        return method;
    }

    public String getSourceProcess() {
        return sourceProcess;
    }

    /**
     * @return wait LongLink
     */
    public boolean isWaitLongLink() {
        return waitLongLink;
    }

    /**
     * @return headers
     */
    @NonNull
    public HashMap<String, ArrayList<String>> getHeaders() {
        return headers;
    }


    /**
     * get bodyBytes
     *
     * @return bodyBytes, nullable
     */
    @Nullable
    public byte[] getBodyBytes() {
        // After withIPCBuffer the raw field is null and the buffer is the only copy of the body;
        // if the flag is set but the buffer is null, this falls back to bodyBytes.
        if (isUseIPCBuffer && ipcBuffer != null) {
            // 使用IPCBuffer时，从ipcBuffer中获取数据
            return ipcBuffer.getBytes();
        } else {
            return bodyBytes;
        }

    }


    /**
     * get NetworkOptExpModelJson
     *
     * @return NetworkOptExpModelJson
     */
    @NonNull
    public String getNetworkOptExpModelJson() {
        return networkOptExpModelJson;
    }

    public String getShardKey() {
        return shardKey;
    }

    public String getShardValue() {
        return shardValue;
    }

    public String getShardBizUnit() {
        return shardBizUnit;
    }

    public List<String> getPreLoadBizList() {
        return preLoadBizList;
    }

    /**
     * 是否使用IPC通信传递BodyBytes
     *
     * @return isUseIPCBuffer
     */
    public boolean isUseIPCBuffer() {
        return isUseIPCBuffer;
    }

    /**
     * builder constructor
     *
     * @return builder
     */
    @NonNull
    public static Builder with() {
        return new Builder();
    }

    public static final Creator<TitanApiRequest> CREATOR = new Creator<TitanApiRequest>() {
        @NonNull
        @Override
        public TitanApiRequest createFromParcel(Parcel in) {
            return new TitanApiRequest(in);
        }

        @NonNull
        @Override
        public TitanApiRequest[] newArray(int size) {
            return new TitanApiRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        // Headers and body contents are left out; only the IPCBuffer flag shows how the body
        // travels.
        return "TitanApiRequest{" +
                "url='" + url + '\'' +
                ", method='" + method + '\'' +
                ", sourceProcess='" + sourceProcess + '\'' +
                ", waitLongLink=" + waitLongLink +
                ", shardKey=" + shardKey +
                ", shardValue=" + shardValue +
                ", shardBizUnit=" + shardBizUnit +
                ", preLoadBizList=" + preLoadBizList +
                ", networkOptExpModelJson=" + networkOptExpModelJson +
                ", isUseIPCBuffer=" + isUseIPCBuffer +
                '}';
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Write order must match the Parcel constructor: seven strings, the string list,
        // waitLongLink as 1 or 0, headers, body length, the IPCBuffer flag, then either the buffer
        // or the byte array.
        dest.writeString(url);
        dest.writeString(method);
        dest.writeString(sourceProcess);
        dest.writeString(networkOptExpModelJson);
        dest.writeString(shardKey);
        dest.writeString(shardValue);
        dest.writeString(shardBizUnit);
        dest.writeStringList(preLoadBizList);
        dest.writeInt(waitLongLink ? 1 : 0);
        dest.writeMap(headers);
        // This is 0 whenever withIPCBuffer has moved the body, because bodyBytes was cleared; the
        // reading side discards the value.
        dest.writeInt(bodyBytes == null ? 0 : bodyBytes.length);
        dest.writeByte((byte) (isUseIPCBuffer ? 1 : 0));
        if (isUseIPCBuffer) {
            dest.writeParcelable(ipcBuffer, flags);
        } else {
            dest.writeByteArray(bodyBytes);
        }
    }

    /**
     * Defaults are method GET, empty sourceProcess, empty headers, empty experiment and shard
     * strings and an empty preload list; url stays null until url() is called.
     */
    public static class Builder {
        String url;
        String sourceProcess = "";
        String method = "GET";
        boolean waitLongLink = false;
        boolean multiset = false;
        HashMap<String, ArrayList<String>> headers;
        String networkOptExpModelJson;
        byte[] bodyBytes;
        String shardKey;
        String shardValue;
        String shardBizUnit;
        ArrayList<String> preLoadBizList;
        IPCBuffer ipcBuffer;
        boolean useIPCBuffer = false;

        public Builder() {
            this.headers = new HashMap<>();
            this.networkOptExpModelJson = "";
            this.shardKey = "";
            this.shardValue = "";
            this.shardBizUnit = "";
            this.preLoadBizList = new ArrayList<>();
        }

        /**
         * Turns an existing request back into a builder. The body is taken through getBodyBytes,
         * so a buffer-backed request comes back as plain bytes with useIPCBuffer false, while
         * headers and the preload list are shared by reference.
         */
        Builder(TitanApiRequest request) {
            this.url = request.url;
            this.method = request.method;
            this.sourceProcess = request.sourceProcess;
            this.networkOptExpModelJson = request.networkOptExpModelJson;
            this.shardKey = request.shardKey;
            this.shardValue = request.shardValue;
            this.shardBizUnit = request.shardBizUnit;
            this.preLoadBizList = request.preLoadBizList;
            this.waitLongLink = request.waitLongLink;
            this.bodyBytes = request.getBodyBytes();
            this.headers = request.headers;
        }

        /**
         * url
         *
         * @param url Request url
         * @return builder
         */
        @NonNull
        public Builder url(String url) {
            // A null or empty url is only logged, not rejected; build logs it again.
            if (TextUtils.isEmpty(url)) {
                Logger.e(TAG, "url is empty!");
            }
            this.url = url;
            return this;
        }


        /**
         * GET method
         *
         * @return builder
         */
        @NonNull
        public Builder get() {
            this.method = "GET";
            return this;
        }

        /**
         * POST method
         *
         * @param body Request body, Nullable
         * @return builder
         */
        @NonNull
        public Builder post(@Nullable String body) {
            // A null or empty body still switches the method to POST but leaves any earlier
            // bodyBytes in place; getBytes() encodes with the platform default charset.
            this.method = "POST";
            if (!TextUtils.isEmpty(body)) {
                postBodyBytesArray(body.getBytes());
            }
            return this;
        }



        /**
         * postBodyBytesArray
         *
         * @param body String byte array
         * @return builder
         */
        @NonNull
        public Builder postBodyBytesArray(@Nullable byte[] body) {
            // A zero-length array is stored as null, so new byte[0] gives a POST with no body, and
            // passing null clears any earlier body.
            this.method = "POST";
            this.bodyBytes = body;
            if (body != null && body.length == 0) {
                bodyBytes = null;
            }
            return this;
        }

        /**
         * waitLongLink
         *
         * @param waitLongLink wait LongLink
         * @return builder
         */
        @NonNull
        public Builder waitLongLink(boolean waitLongLink) {
            this.waitLongLink = waitLongLink;
            return this;
        }

        @NonNull
        public Builder multiset(boolean multiset) {
            this.multiset = multiset;
            return this;
        }

        /**
         * Set custom headers
         *
         * @param headers Request headers
         * @return builder
         */
        @NonNull
        public Builder headers(@NonNull Map<String, List<String>> headers) {
            // Replaces any earlier headers rather than merging. Each value list is copied into a
            // new ArrayList, and entries with an empty key or a null list are dropped. For
            // example, {"A":[x], "":[y], "B":null} becomes {"A":[x]}.
            HashMap<String, ArrayList<String>> headerMaps = new HashMap<>();
            for (String key : headers.keySet()) {
                List<String> values = (List<String>) NullSafeOps.safeMapGet(headers, key);
                if (TextUtils.isEmpty(key) || values == null) {
                    continue;
                }
                NullSafeOps.safeHashMapPut(headerMaps, key, new ArrayList<>(values));
            }
            this.headers = headerMaps;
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
            if (this.headers != null) {
                this.headers.remove(key);
            }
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
         * shard info
         *
         * @param key         shard key
         * @param value       shard value
         * @param bizUnit     shard biz unit
         * @param preLoadBizs shard preload bizs
         * @return builder
         */
        @NonNull
        public Builder shardInfo(String key, String value, String bizUnit, ArrayList<String> preLoadBizs) {
            // The list is stored as given, without a copy; a null preLoadBizs makes
            // getPreLoadBizList return null, both here and after parceling.
            this.shardKey = key;
            this.shardValue = value;
            this.shardBizUnit = bizUnit;
            this.preLoadBizList = preLoadBizs;
            return this;
        }

        public Builder sourceProcess(String sourceProcess) {
            this.sourceProcess = sourceProcess;
            return this;
        }


        /**
         * 使用IPCBuffer通信传递BodyBytes
         *
         * @return builder
         */
        @NonNull
        public Builder withIPCBuffer() {
            // 当bodyBytes不为null且url不为空时，使用IPCBuffer传递
            if (bodyBytes != null && !TextUtils.isEmpty(url)) {
                // Needs url and a body set first; otherwise the call does nothing. A second call
                // is also a no-op because bodyBytes is then null. The buffer name is the URL path
                // with its first slash dropped and the rest turned into underscores, so
                // "/api/user/info" gives "req_api_user_info", and a null path gives "req_".
                String path = UrlUtils.getPathFromUrl(url);
                if (path != null) {
                    path = path.replaceFirst("/", "").replaceAll("/", "_");
                } else {
                    path = "";
                }
                // If a post setter is called after this, bodyBytes is set again while useIPCBuffer
                // stays true, so the parceled request carries only the buffer.
                ipcBuffer = new IPCBuffer("req_" + path, bodyBytes, TitanExperimentManager.getIPCBufferThresholdValue());
                useIPCBuffer = true;
                // 使用IPCBuffer传递时，不再保留bodyBytes
                bodyBytes = null;
            }
            return this;
        }

        /**
         * @return request
         */
        @NonNull
        public TitanApiRequest build() {
            // Builds even with an empty url; the check only writes an error log.
            if (TextUtils.isEmpty(url)) {
                Logger.e(TAG, "url is empty when build!");
            }
            return new TitanApiRequest(this);
        }

    }
}
