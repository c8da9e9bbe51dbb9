/*
 * Response whose only payload is one link URL string, read from result.link_url; the base entity
 * supplies the shared response fields.
 */
package com.valdanor.station.rural.foundation.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class LinkUrlEntity extends StationBaseHttpEntity {

    public class LinkUrlResult{
        @SerializedName("link_url")
        public String linkUrl;
    }

    @SerializedName("result")
    public LinkUrlResult result;
}
