/*
 * Response with signer choices in two forms: signer_list holds bare names, and signer_info_list
 * holds SignerInfo objects that pair each signer with a remind string.
 */
package com.valdanor.station.rural.foundation.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class SignerListEntity extends StationBaseHttpEntity {
    public class SignerInfo{
        @SerializedName("remind")
        public String remind;

        @SerializedName("signer")
        public String signer;
    }
    public class Result{
        @SerializedName("signer_list")
        public List<String> signerList;

        @SerializedName("signer_info_list")
        public List<SignerInfo> signerInfoList;
    }

    public Result result;
}
