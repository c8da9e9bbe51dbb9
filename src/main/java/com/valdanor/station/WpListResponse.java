/*
 * Gson-mapped response whose "result" array becomes a list of WpEntity.
 */
package com.valdanor.station;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.WpEntity;

import java.util.Collections;
import java.util.List;

public class WpListResponse extends StationBaseHttpEntity {


    @SerializedName("result")
    private List<WpEntity> result;

    /**
     * A missing or null "result" yields an immutable empty list, so callers can iterate without a
     * null check but must not add to it.
     */
    public List<WpEntity> getResult() {
        return result == null ? Collections.emptyList() : result;
    }

    @Override
    public String toString() {
        return "WpListResponse{" +
                "result=" + result +
                '}';
    }
}
