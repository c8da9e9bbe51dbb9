/*
 * Gson model of an experiment version number plus two nested string maps, one under "kvs" and one
 * under "encrypted_kvs".
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class AbExpKvsModel implements Serializable {

    @SerializedName("exp_ver")
    public long expVersion;

    @SerializedName("kvs")
    public Map<String, Map<String, String>> kvs;

    @SerializedName("encrypted_kvs")
    public Map<String, Map<String, String>> encryptedKvs;
}
