/*
 * Gson model for a signer list reply: a data version string, the list of SignerItem entries and an
 * update_result flag.
 */
package com.valdanor.station.scan_component.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class SignerListResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public SignerListResult result;

    public static class SignerListResult {
        @SerializedName("data_version")
        public String dataVersion;
        @SerializedName("signer_list")
        public List<SignerItem> signerList;
        @SerializedName("update_result")
        public boolean updateResult;
    }
}
