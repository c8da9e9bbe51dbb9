/*
 * Response whose "result" JSON value is a bare array of cards; getList turns a missing array into
 * an immutable empty list.
 */
package com.valdanor.station.communicated.entities;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.Collections;
import java.util.List;

public class ContractListResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    private List<ContractCardEntity> list;

    public List<ContractCardEntity> getList() {
        if (list == null) return Collections.emptyList();
        return list;
    }
}
