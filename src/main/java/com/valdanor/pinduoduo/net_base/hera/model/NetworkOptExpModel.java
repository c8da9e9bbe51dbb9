/*
 * Holds experiment flags read from JSON with Gson. toNetworkOptExpModel never returns null: it
 * falls back to a default instance on empty input, a parse error or a null Gson result. toJsonStr
 * serializes the model back to JSON. getReportData exposes the header flag as "1" or "0" in the
 * string map of a pair whose long map stays empty.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;

/**
 * 弱网优化策略control类
 */
public class NetworkOptExpModel {
    /**
     * This field has no SerializedName, so Gson reads and writes it under its field name.
     */
    public boolean isWebMultiActive = false; // disable

    @SerializedName("f_exp_sl_add_extra_common_header")
    public boolean f_exp_sl_add_extra_common_header = true; // default
    private static transient final String TAG = "NetworkOptExpModel";
    private static transient Gson gson = new Gson();

    public NetworkOptExpModel() {
    }

    public static String toJsonStr(NetworkOptExpModel model) {
        return gson.toJson(model);
    }

    public static NetworkOptExpModel toNetworkOptExpModel(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                // Gson can yield null for input holding no value, such as whitespace or the
                // literal null, hence the check before returning.
                NetworkOptExpModel ret = gson.fromJson(data, NetworkOptExpModel.class);
                if (ret != null) {
                    return ret;
                }
            } catch (Throwable e) {
                Logger.e(TAG, "toNetworkOptExpModel e:%s", NullSafeOps.safeThrowableMessage(e));
            }
        }
        // Any failure also lands here, so callers see the field defaults: isWebMultiActive false
        // and the header flag true.
        return new NetworkOptExpModel();
    }

    public Pair<HashMap<String, String>, HashMap<String, Long>> getReportData() {
        // Only the string map is filled; the long map is returned empty.
        Pair<HashMap<String, String>, HashMap<String, Long>> pair = new Pair<HashMap<String, String>, HashMap<String, Long>>(new HashMap<String, String>(), new HashMap<String, Long>());
        // E.g. a true flag is reported as "1" under the key "f_exp_sl_add_extra_common_header".
        NullSafeOps.safeHashMapPut(pair.first, "f_exp_sl_add_extra_common_header", f_exp_sl_add_extra_common_header ? "1" : "0");
        return pair;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("NetworkOptExpModel{");
        sb.append("f_exp_sl_add_extra_common_header=").append(f_exp_sl_add_extra_common_header);
        sb.append('}');
        return sb.toString();
    }
}
