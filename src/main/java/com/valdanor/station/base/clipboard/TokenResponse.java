package com.valdanor.station.base.clipboard;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * Server reply to the clipboard token post.
 */
public class TokenResponse extends StationBaseHttpEntity {
    /**
     * The JSON "result" field holds the URL passed to the navigator.
     */
    @SerializedName("result")
    public String token;
}
