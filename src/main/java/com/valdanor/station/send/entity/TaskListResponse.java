/*
 * Response wrapper whose data is one TaskListData page, reached through getData(). It returns null
 * when the body has no data.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class TaskListResponse extends StationBaseHttpEntity {

    @SerializedName("data")
    private TaskListData data;

    public TaskListData getData() {
        return data;
    }

}
