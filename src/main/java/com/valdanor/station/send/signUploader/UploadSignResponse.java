/*
 * Response body carrying a signature and bucket tag as top-level fields, with no nested result
 * object.
 */
package com.valdanor.station.send.signUploader;

import com.android.efix.b;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class UploadSignResponse extends StationBaseHttpEntity {
    public static b efixTag;

    public String signature;
    public String bucket_tag;
}
