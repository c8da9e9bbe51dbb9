/*
 * HTTP response entity for an upload. Its result splits the items into successes and failures and
 * can carry an SMS send URL.
 */
package com.valdanor.station.rural_scan_component.move.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;

import java.util.List;

public class MoveRepoUploadResponse extends StationBaseHttpEntity {

    public Result result;

    /**
     * Gson maps the snake_case JSON keys onto these fields through SerializedName. A key missing
     * from the JSON leaves its field null.
     */
    public class Result {

        @SerializedName("success_list")
        public List<ScanUploadItemEntity> successList;

        @SerializedName("fail_list")
        public List<ScanUploadItemEntity> failList;

        @SerializedName("sms_send_url")
        public String smsUrl;
    }
}
