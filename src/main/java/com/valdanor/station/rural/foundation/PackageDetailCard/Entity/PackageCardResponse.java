/*
 * Gson envelope for a package card list call: the shared base response fields, plus a
 * PackageCardResult under the key result, a verify_auth_token string and a show_backend flag.
 */
package com.valdanor.station.rural.foundation.PackageDetailCard.Entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PackageCardResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public PackageCardResult result;

    @SerializedName("verify_auth_token")
    public String verifyAuthToken;
    @SerializedName("show_backend")
    public boolean showBackend;
}
