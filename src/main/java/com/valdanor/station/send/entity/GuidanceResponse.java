/*
 * Guidance endpoint body: data bundles the guidance block, an optional pop-up and the account
 * flags. Each of the three is null when its key is absent from the JSON.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class GuidanceResponse extends StationBaseHttpEntity {

    @SerializedName("data")
    public GuidanceData data;

    public static class GuidanceData {

        @SerializedName("guidance")
        public GuidanceInfo guidance;

        @SerializedName("pop_up_info")
        public PopUpInfo popUpInfo;

        @SerializedName("account_info")
        public AccountInfo accountInfo;
    }
}
