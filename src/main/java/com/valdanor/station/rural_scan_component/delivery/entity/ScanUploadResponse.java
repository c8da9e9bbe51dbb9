/*
 * Reply to a scan upload that splits the submitted items into a success list and a fail list, read
 * from success_list and fail_list.
 */
package com.valdanor.station.rural_scan_component.delivery.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;

import java.util.List;

public class ScanUploadResponse extends StationBaseHttpEntity {

    public Result result;

    public class Result {
        /**
         * An item can appear in either list, so callers read both to learn each item's outcome.
         */
        @SerializedName("success_list") public List<ScanUploadItemEntity> successList;
        @SerializedName("fail_list") public List<ScanUploadItemEntity> failList;
    }
}
