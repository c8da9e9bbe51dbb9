/*
 * Gson model carrying one scheme string read from the JSON key "scheme".
 */
package com.valdanor.station.entity.message;

import com.google.gson.annotations.SerializedName;

public class MsgRouterInfo {

    @SerializedName("scheme")
    public String scheme;

}
