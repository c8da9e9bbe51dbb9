/*
 * Holds the server reply to an OCR parse request and exposes its waybill code and customer list
 * through getters that never return null. A missing result or list yields an empty list, and a
 * missing code yields an empty string.
 */
package com.valdanor.station.push_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.Collections;
import java.util.List;

public class OcrParseResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    private PushRepoResult result;

    public List<OcrParseEntity> getList(){
        if (result == null || result.customerList == null) {
            // The fallback is the shared immutable empty list, so callers must not add to it.
            return Collections.emptyList();
        }
        return result.customerList;
    }

    public String getWayBillCode() {
        if (result == null || result.wayBillCode == null) {
            return "";
        }
        return result.wayBillCode;
    }

    public static class PushRepoResult {

        @SerializedName("waybill_code")
        public String wayBillCode;

        @SerializedName("customer_list")
        public List<OcrParseEntity> customerList;
    }
}
