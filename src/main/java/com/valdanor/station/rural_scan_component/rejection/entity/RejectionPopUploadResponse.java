/*
 * Upload response: besides the base HTTP fields, it splits the submitted items into the lists sent
 * under success_list and fail_list, inside a nested result object.
 */
package com.valdanor.station.rural_scan_component.rejection.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;

import java.util.List;

/**
 * 弹框加退件 上传结果
 */
public class RejectionPopUploadResponse extends StationBaseHttpEntity {
    /**
     * Stays null when the payload has no result object, as Gson leaves absent fields unset.
     */
    public Result result;


    public class Result {
        @SerializedName("success_list")
        public List<ScanUploadItemEntity> successList;
        @SerializedName("fail_list")
        public List<ScanUploadItemEntity> failList;
    }
}
