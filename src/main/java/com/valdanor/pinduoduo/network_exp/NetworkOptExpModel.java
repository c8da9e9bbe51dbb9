/*
 * Carries network experiment flags that are read from and written to JSON through one shared Gson
 * instance. toNetworkOptExpModel never returns null: empty input, a parse failure and a null parse
 * result all fall back to a new default model. getReportData turns the header flag into a string
 * entry for reporting.
 */
package com.valdanor.pinduoduo.network_exp;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.HashMap;

public class NetworkOptExpModel {

    private final static transient String TAG = "NetworkOptExpModel";

    private static transient Gson gson = new Gson();

    @SerializedName("f_exp_sl_add_extra_common_header")
    public boolean f_exp_sl_add_extra_common_header = true;

    public boolean isWebMultiActive = false;

    public NetworkOptExpModel() {
    }

    public static String toJsonStr(NetworkOptExpModel model) {
        return gson.toJson(model);
    }

    public static NetworkOptExpModel toNetworkOptExpModel(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                NetworkOptExpModel temp = gson.fromJson(jsonStr, NetworkOptExpModel.class);
                if (temp != null) {
                    return temp;
                }
            } catch (Throwable e) {
                Logger.e(TAG, "toNetworkOptExpModel e:%s", SafeCalls.getMessage(e));
            }
        }
        return new NetworkOptExpModel();
    }

    public Pair<HashMap<String, String>, HashMap<String, Long>> getReportData() {
        Pair<HashMap<String, String>, HashMap<String, Long>> pair = new Pair<>(new HashMap<String, String>(), new HashMap<String, Long>());
        // The flag is stored as "1" or "0" in the string map, and the long map is left empty.
        SafeCalls.put((HashMap) pair.first, "f_exp_sl_add_extra_common_header", f_exp_sl_add_extra_common_header ? "1" : "0");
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
