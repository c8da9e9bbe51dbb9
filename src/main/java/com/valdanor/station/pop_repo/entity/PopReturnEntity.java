package com.valdanor.station.pop_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * The answer of /api/orion/op/cabinet/out/return: whether the parcel went back to the courier.
 */
public class PopReturnEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    private boolean result;

    public boolean getResult() {
        return result;
    }
}
