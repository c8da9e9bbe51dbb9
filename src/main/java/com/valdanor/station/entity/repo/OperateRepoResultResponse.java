/*
 * Response body for a repository operation: result holds a status flag and print data, each bound
 * to the JSON key given by its SerializedName annotation.
 */
package com.valdanor.station.entity.repo;

import com.android.efix.b;
import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class OperateRepoResultResponse extends StationBaseHttpEntity {

    public static b efixTag;
    @SerializedName("result")
    public OperateRepoResult result;

    public static class OperateRepoResult {

        public static b efixTag;
        @SerializedName("status")
        public boolean status;
        @SerializedName("print_data")
        public String printData;
    }

}
