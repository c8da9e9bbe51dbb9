package com.valdanor.station.pop_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The return options of /api/orion/op/status/returned: the reasons a parcel goes back to the
 * courier and the states it can be in.
 */
public class PopReturnInfoEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {

        @SerializedName("returned_reason")
        private List<PopReasonOption> returnedReason;

        @SerializedName("returned_status")
        private List<PopReasonOption> returnedStatus;

        public List<PopReasonOption> getReturnedReason() {
            return returnedReason == null ? new ArrayList<>() : returnedReason;
        }

        public List<PopReasonOption> getReturnedStatus() {
            return returnedStatus == null ? new ArrayList<>() : returnedStatus;
        }
    }
}
