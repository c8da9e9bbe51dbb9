/*
 * Response whose result object carries a title and a content string, read from the "title" and
 * "content" JSON keys.
 */
package com.valdanor.station.communicated.entities;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class CommunicateModel extends StationBaseHttpEntity {
    @SerializedName("result")
    public CommunicateResult result;
    public static class CommunicateResult {
        @SerializedName("content")
        public String content;
        @SerializedName("title")
        public String title;
    }

}
