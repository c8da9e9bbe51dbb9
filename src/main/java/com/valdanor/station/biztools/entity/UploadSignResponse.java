/*
 * Response entity carrying an upload signature and a bucket tag string.
 */
package com.valdanor.station.biztools.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;

public class UploadSignResponse extends StationBaseHttpEntity {
    public String signature;
    public String bucket_tag;
}
