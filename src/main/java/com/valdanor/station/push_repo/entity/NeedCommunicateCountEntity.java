/*
 * Response whose integer JSON result is mapped, through the serialized name, onto the count field.
 */
package com.valdanor.station.push_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class NeedCommunicateCountEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    public int count;

}
