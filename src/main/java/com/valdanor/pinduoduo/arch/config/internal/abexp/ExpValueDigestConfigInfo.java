/*
 * Gson-filled holder of an experiment version number (exp_ver) and two maps, kvs and
 * encrypted_kvs, each from an outer key to an inner string-to-string map.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class ExpValueDigestConfigInfo implements Serializable {
    @SerializedName("exp_ver")
    public long expVer;
    @SerializedName("kvs")
    public Map<String, Map<String, String>> digestInfoMap;
    @SerializedName("encrypted_kvs")
    public Map<String, Map<String, String>> encryptedDigestInfoMap;
}
