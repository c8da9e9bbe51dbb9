/*
 * Response whose JSON result array is parsed into SearchItemEntity rows.
 */
package com.valdanor.station.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class SearchListMultiResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    private List<SearchItemEntity> detail;

    /**
     * Returns an empty immutable list when the key was missing, so callers can iterate without
     * null checks but must not add to the result.
     */
    public List<SearchItemEntity> getList() {
        return detail == null ? Collections.emptyList() : detail;
    }
}
