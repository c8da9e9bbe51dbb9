/*
 * Response whose "result" is a list of strings; getList returns a new empty ArrayList on each call
 * while it is null, never storing it.
 */
package com.valdanor.station.communicated.entities;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.ArrayList;
import java.util.List;

public class ContractOperateResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    private List<String> list;

    public List<String> getList() {
        if (list == null) return new ArrayList<>();
        return list;
    }
}
