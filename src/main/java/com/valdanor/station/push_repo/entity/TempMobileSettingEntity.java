/*
 * Response body whose result holds a need_fill flag and a temp_mobile string, each bound to that
 * JSON key through its SerializedName annotation.
 */
package com.valdanor.station.push_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class TempMobileSettingEntity extends StationBaseHttpEntity {

    public static com.android.efix.b efixTag;
    @SerializedName("result")
    public TempMobileSettingInfo result;

    public static class TempMobileSettingInfo {

        public static com.android.efix.b efixTag;
        @SerializedName("need_fill")
        public boolean needFill;
        @SerializedName("temp_mobile")
        public String tempMobile;
    }
}
