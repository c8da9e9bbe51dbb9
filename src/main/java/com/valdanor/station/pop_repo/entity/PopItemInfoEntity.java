/*
 * HTTP response model whose result field Gson fills from the JSON "result" array as a list of
 * package item info records.
 */
package com.valdanor.station.pop_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.scan_component.PopRepoEntity;

import java.util.List;

public class PopItemInfoEntity extends StationBaseHttpEntity {
    @SerializedName("result")
    public List<PopRepoEntity.PopItemInfo> result;
}
