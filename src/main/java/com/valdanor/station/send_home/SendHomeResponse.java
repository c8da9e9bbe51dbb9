/*
 * Gson wrapper whose result field carries the SendHomeData page. It is null when the response has
 * no "result".
 */
package com.valdanor.station.send_home;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class SendHomeResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    private SendHomeData result;

    public SendHomeData getResult() {
        return result;
    }
}
