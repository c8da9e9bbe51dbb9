/*
 * Gson model for upload configuration. Its result gives an endpoint and a tag, both bound by field
 * name.
 */
package com.valdanor.station.biztools.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;

public class UploadConfigEntity extends StationBaseHttpEntity{
    public UploadConfigResult result;

    public static class UploadConfigResult {
        public String endpoint;
        public String tag;
    }
}
