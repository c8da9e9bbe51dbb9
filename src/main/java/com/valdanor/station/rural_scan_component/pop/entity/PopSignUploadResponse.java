/*
 * Holds an upload reply whose result splits the submitted items into failed and succeeded lists,
 * read by Gson from snake_case JSON keys.
 */
package com.valdanor.station.rural_scan_component.pop.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;

import java.util.List;

/*
 * 上传返回结果
 */
public class PopSignUploadResponse extends StationBaseHttpEntity {
    public Result result;

    public class Result {
        /**
         * If the reply has no fail_list key, Gson leaves this null rather than empty.
         */
        @SerializedName("fail_list")
        public List<ScanUploadItemEntity> failList;
        @SerializedName("success_list")
        public List<ScanUploadItemEntity> successList;
    }
}
